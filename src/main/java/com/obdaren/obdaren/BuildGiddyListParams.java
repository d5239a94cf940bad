/*
 * Holds a key, an image view and a list position together, so the three travel as one value.
 */
package com.obdaren.obdaren;

import android.widget.ImageView;

public class BuildGiddyListParams {

    public int giddyKey = 0;
    public int position = 0;
    public ImageView giddyImage;

    BuildGiddyListParams(int key, ImageView image, int positionInList) {
        this.position = positionInList;
        this.giddyKey = key;
        this.giddyImage = image;
    }

}
