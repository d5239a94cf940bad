package com.obdaren.obdaren;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that only shows the progress bar layout and has no logic of its own.
 */
public class progress_bar extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_bar);
		
		//set this screen to NOT be able to be cancelled by touching outside of this screen
		this.setFinishOnTouchOutside(false);
	}

}
