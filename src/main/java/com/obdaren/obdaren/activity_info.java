/*
 * Shows an information screen. onCreate inflates the layout, then setInfoText fills each text view
 * from string resources or inline HTML, and finally the version label is built from the package
 * manager. Two of the views hold HTML anchors that LinkMovementMethod makes tappable.
 */
package com.obdaren.obdaren;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class activity_info extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

        // This has to run after setContentView, because findViewById only finds views in the
        // layout already inflated; before that it would return null.
        setInfoText();

        TextView versionText = (TextView) findViewById(R.id.text_version);
        // Any exception here, such as the package not being found, leaves the label reading
        // "Unknown Version" in place of the version.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A versionName of "1.2" with versionCode 7 gives "v1.2.7".
            versionText.setText("v" + pInfo.versionName + "." + pInfo.versionCode);
        }
        catch (Exception e)
        {
            versionText.setText("Unknown Version");
        }
	}

	private void setInfoText()
	{

        TextView infoText = (TextView) findViewById(R.id.text_info);
        // The trailing newline adds space under the title. The later views get the same spacing
        // from a leading newline.
        infoText.setText(getString(R.string.info_title) + "\n");

        TextView showcaseText = (TextView) findViewById(R.id.text_showcase);
        showcaseText.setClickable(true);
        showcaseText.setText(Html.fromHtml("Have your work showcased by following us on Instagram and adding the hashtag <a href='http://instagram.com/explore/tags/giddyfingersapp'>#obdarenApp</a> to your photos"));
        // Html.fromHtml turns the anchor into a link span, but a tap only opens it once
        // LinkMovementMethod is set.
        showcaseText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView feedbackTitleText = (TextView) findViewById(R.id.text_feedback_title);
        feedbackTitleText.setText("\n" + getString(R.string.info_feedback_title));

        TextView feedbackWwwText = (TextView) findViewById(R.id.text_feedback_www);
        // The resource string is parsed as HTML, so any markup in it is rendered instead of shown
        // as text.
        feedbackWwwText.setText(Html.fromHtml(getString(R.string.info_feedback_www)));

        TextView feedbackEmailText = (TextView) findViewById(R.id.text_feedback_email);
        feedbackEmailText.setText(getString(R.string.info_feedback_email));

        TextView termsText = (TextView) findViewById(R.id.text_feedback_terms);
        termsText.setClickable(true);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        //get the terms agreement text and string
        String text = "<a href='http://app.example'>Terms of Service and privacy Policy</a>";
        //make the text link clickable via html
        termsText.setText(Html.fromHtml(text));

        TextView rateUsText = (TextView) findViewById(R.id.text_rateus);
        rateUsText.setText("\n" + getString(R.string.info_rateus));

        TextView moreInfoText = (TextView) findViewById(R.id.text_moreinfo);
        moreInfoText.setText("\n" + getString(R.string.info_createdby));
        moreInfoText.append("\n\n \u00A9 " + getString(R.string.info_copyright));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu resource, so no items are added.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is reported as handled with no action, and other ids go to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
