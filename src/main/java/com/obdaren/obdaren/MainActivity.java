/*
 * Start screen that stores the app's resources in GlobalVar, starts BuildGiddyLists, and then
 * hands a photo on to CropActivity. A camera shot is written to a file whose path is kept in
 * photoFile from takePhoto until onActivityResult reads it. A gallery pick is passed on as its
 * content URI with an empty path string, so CropActivity can tell the two sources apart. The two
 * request codes route each result back to the right branch.
 */
package com.obdaren.obdaren;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Start screen. Builds the sticker lists, then takes or picks a photo for CropActivity, or opens
 * the info screen.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;
    /**
     * Set by takePhoto and read back when the camera returns, because the camera writes to this
     * file and returns no path of its own.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GiddyImageAdaptor draws its placeholder from these resources.
        GlobalVar.systemResources = getResources();
        new BuildGiddyLists().execute();
    }

    public void takePhoto(View view) {
        // The stamp has the form yyyyMMdd_HHmmss, so shots taken in different seconds get
        // different file names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PHOTO_" + timeStamp + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, TAKE_PHOTO);
    }

    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    public void showInfo(View view) {
        startActivity(new Intent(this, activity_info.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture or pick starts nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        // CropActivity decodes a file path, or copies the picked URI when the path is empty.
        Intent intent = new Intent(this, CropActivity.class);
        // Only a camera result uses photoFile; any other request code is treated as a pick and
        // reads its URI from the returned intent.
        if (requestCode == TAKE_PHOTO) {
            intent.putExtra(GlobalVar.PHOTO_EXTRA_KEY, photoFile.getAbsolutePath());
        } else {
            intent.putExtra(GlobalVar.PHOTO_EXTRA_KEY, "");
            intent.putExtra(GlobalVar.PHOTO_EXTRA_URI, data.getData());
        }
        startActivity(intent);
    }
}
