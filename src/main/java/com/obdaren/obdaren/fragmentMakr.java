package com.obdaren.obdaren;

import android.net.Uri;

/**
 * Holds the interface through which a fragment reports to the activity that hosts it.
 */
public class fragmentMakr {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
