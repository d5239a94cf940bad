/*
 * Crop screen that shows a photo, lets the user place a square or full-image crop box over it, and
 * saves the chosen region as a new JPEG. The photo comes from a file path in the intent, or, when
 * that path is empty, from a URI that showImageThread resolves to a path off the UI thread.
 * cropImage runs doCrop on a worker thread. doCrop maps the on-screen box onto the full-resolution
 * source, allowing for its rotation, and decodes only that region. It then writes giddy.jpg with a
 * matching EXIF orientation, opens activity_view_image on it and finishes.
 * GlobalVar.progressStatus reaching 100 is the signal that ends the worker loop, on success and on
 * failure.
 */
package com.obdaren.obdaren;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

public class CropActivity extends Activity {

    /**
     * Source file path. It is filled in by showImageThread when the intent gives a URI, and doCrop
     * reads it to decode the region at full size.
     */
    private String photoPath;
    /**
     * Downsampled to screen size for display only; the crop itself is decoded again from
     * photoPath.
     */
    private Bitmap mainImage;
    private CustomImageViewCropMain cropMainImageView;
    private CustomImageViewCrop cropImageView;
    /**
     * True while the crop box is square; resizeCropOrg clears it and resizeCropSquare sets it
     * again.
     */
    private boolean squareFlag = true;
    private int saveWidth;
    private RelativeLayout cropRelativeLayoutMain;
    /**
     * Square box width and position, saved by resizeCropOrg on leaving square mode and restored by
     * resizeCropSquare.
     */
    private float saveX, saveY;
    private Animator.AnimatorListener animatorListener;
    private ImageButton cropSquare;
    private ImageButton cropOrg;
    private Button cropButton;
    private ProgressBar mProgress;
    /**
     * Created during construction on the UI thread, so runnables posted from the worker thread run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Uri imageUri = null;
    /**
     * The progress dialog currently shown; it is dismissed after a background load, on a crop
     * failure or in onDestroy.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onDestroy () {

        super.onDestroy();

        // Dismissed here so the dialog window does not outlive the activity.
        if (alertDialog != null) alertDialog.dismiss();

        if (mainImage != null) {
            mainImage.recycle();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropRelativeLayoutMain = (RelativeLayout) findViewById(R.id.cropRelativeLayoutMain);
        cropMainImageView = (CustomImageViewCropMain) findViewById(R.id.cropImageMain);

        cropMainImageView.cropPositionSet = false;

        cropSquare = (ImageButton) findViewById(R.id.square_crop);
        cropOrg = (ImageButton) findViewById(R.id.org_crop);
        cropButton = (Button) findViewById(R.id.cropImageButton);
        cropButton.setEnabled(true);

        // The intent must carry this extra; an empty string selects the URI branch below.
        photoPath = getIntent().getExtras().getString(GlobalVar.PHOTO_EXTRA_KEY);

        // A shared static field, reset on each start so a value left from earlier use does not
        // carry over into the box geometry.
        GlobalVar.CROP_BOARDER_DISTANCE = GlobalVar.CROP_BOARDER_DISTANCE_ORIGINAL;

        animatorListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                cropMainImageView.invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

        };

        // The crop box is a separate overlay view, linked to the main image view and added on top
        // of the layout.
        cropImageView = new CustomImageViewCrop(this,cropMainImageView);
        cropImageView.setAlpha(1.0f); // normal
        cropRelativeLayoutMain.addView(cropImageView);

        // The URI branch loads in a background task behind a dialog; the file branch decodes here,
        // downsampled to the screen size.
        if (photoPath.isEmpty() ) {
           imageUri = getIntent().getExtras().getParcelable(GlobalVar.PHOTO_EXTRA_URI);
           showImage(getFilesDir());
        }
        else {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            mainImage = GlobalVar.decodeSampledBitmapFromResource(photoPath, displaymetrics.widthPixels, displaymetrics.heightPixels);
            // The decode can yield null, but setCropImage still runs so the box is linked either
            // way.
            if (mainImage != null) cropMainImageView.setImageBitmap(mainImage);
            cropMainImageView.setCropImage(cropImageView);

        }

    }

    public void resizeCropOrg(View v) {

        // Marks that the user has placed the box, for the main view's own use.
        if (cropMainImageView != null) cropMainImageView.cropPositionSet = true;

        // Saves the square box so resizeCropSquare can restore it; a second tap keeps it.
        if (squareFlag) {
            saveWidth = cropImageView.getWidth();
            saveX = cropImageView.getX();
            saveY = cropImageView.getY();
        }

        // Places the box one border distance outside the image on every side, so the inner area
        // equals the image. With a border of 20 and the image at x=50 and 300 wide, the box sits
        // at x=30 and is 340 wide. doCrop subtracts the border again to get 50 to 350.
        cropImageView.setXY((int)cropMainImageView.getX() - GlobalVar.CROP_BOARDER_DISTANCE, (int)cropMainImageView.getY() - GlobalVar.CROP_BOARDER_DISTANCE);
        // setXY records the target and animate moves the view there; both must get the same
        // coordinates.
        cropImageView.animate().x((int)cropMainImageView.getX() - GlobalVar.CROP_BOARDER_DISTANCE).y((int)cropMainImageView.getY() - GlobalVar.CROP_BOARDER_DISTANCE).setListener(animatorListener);
        cropImageView.getLayoutParams().width = cropMainImageView.getWidth() + GlobalVar.CROP_BOARDER_DISTANCE * 2;
        cropImageView.getLayoutParams().height = cropMainImageView.getHeight() + GlobalVar.CROP_BOARDER_DISTANCE * 2;
        cropImageView.requestLayout();

        cropOrg.setImageResource(R.drawable.rectanglecroporange);
        cropSquare.setImageResource(R.drawable.squarecropgrey);

        squareFlag = false;
        cropImageView.setSquareFlag(false);

    }

    public void resizeCropSquare(View v) {

        // Acts only when leaving full-image mode; a tap while already square changes nothing.
        if (!squareFlag) {

            // The saved width is used for both sides, so the restored box is square again.
            cropImageView.getLayoutParams().width = saveWidth;
            cropImageView.getLayoutParams().height = saveWidth;
            cropImageView.setXY((int)saveX, (int)saveY);
            cropImageView.animate().x(saveX).y(saveY).setListener(animatorListener);
            cropImageView.setMaintainAspectRatio(true);
            cropImageView.requestLayout();

            cropOrg.setImageResource(R.drawable.rectanglecropgrey);
            cropSquare.setImageResource(R.drawable.squarecroporange);

            squareFlag = true;
            cropImageView.setSquareFlag(true);

        }

    }

    public void showImage(File filesDir) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CropActivity.this);

        View dialogView = getLayoutInflater().inflate(R.layout.activity_progress_bar, null);

        dialogBuilder.setView(dialogView);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        // Shown before the task starts so it covers the whole load; onPostExecute dismisses it.
        alertDialog = dialogBuilder.show();

        CropActivity.showImageThread myTask = new CropActivity.showImageThread();

        try {
            myTask.execute(getFilesDir());
        } catch (Exception e) {
            Log.d("giddydebug", e.getMessage());
        }

    }

    public void cropImage(final View v) {

        // Blocks a second crop while one is running; the button is re-enabled only if the crop
        // fails.
        cropButton.setEnabled(false);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CropActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.activity_progress_bar, null);
        dialogBuilder.setView(dialogView);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        // Reset before the worker starts because the loop below runs until this reaches 100.
        GlobalVar.progressStatus = 0;
        alertDialog = dialogBuilder.show();

        // Decoding and writing happen off the UI thread; every UI change is posted back through
        // mHandler.
        new Thread(new Runnable() {
            public void run() {

                // doCrop runs to completion on this thread first, and sets progressStatus to 100
                // on both its success and failure paths.
                doCrop(v);
                while (GlobalVar.progressStatus < 100) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgress.setProgress(GlobalVar.progressStatus);
                        }
                    });
                }

                // A shared global screen, closed and cleared if one is registered.
                if (GlobalVar.progressActivity != null) {
                    GlobalVar.progressActivity.finish();
                    GlobalVar.progressActivity = null;
                }

            }

        }).start();

    }

    public void doCrop(final View view) {

        try {

            // Reads only the requested rectangle from the file, so the full-size image never has
            // to fit in memory.
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(photoPath, false);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode fills outWidth and outHeight without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);

            float imageScaleWidth;
            float imageScaleHeight;
            // Only 0, 90 and 180 are handled explicitly; any other value takes the 270 branch
            // below.
            float rotation = GlobalVar.getRotationRequired(photoPath);

            // At 90 or 270 the displayed width shows the source height, so the scales pair swapped
            // dimensions. A 4000x3000 source shown 600 wide and 800 high gives 3000/600 = 5 and
            // 4000/800 = 5.
            if ((rotation != 0) && (rotation != 180)) {
                imageScaleWidth = (float) options.outHeight / (float) cropMainImageView.getWidth();
                imageScaleHeight = (float) options.outWidth / (float) cropMainImageView.getHeight();
            }
            else {
                imageScaleWidth = (float) options.outWidth / (float) cropMainImageView.getWidth();
                imageScaleHeight = (float) options.outHeight / (float) cropMainImageView.getHeight();
            }

            // The box's inner area relative to the image view, undoing the border that
            // resizeCropOrg adds on each side.
            float cropx = cropImageView.getX() + GlobalVar.CROP_BOARDER_DISTANCE - cropMainImageView.getX();
            float cropy = cropImageView.getY() + GlobalVar.CROP_BOARDER_DISTANCE - cropMainImageView.getY();
            float cropw = cropImageView.getWidth() - GlobalVar.CROP_BOARDER_DISTANCE * 2;
            float croph = cropImageView.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE * 2;

            // Written into the output's EXIF so a viewer rotates the unrotated crop the way the
            // source is displayed.
            String orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);

            // map the on-screen crop rectangle onto the unrotated source image
            if (rotation == 0) {
                // At a scale of 5, a box at 10,20 of size 100x100 maps to 50,100 with size
                // 500x500.
                cropx = cropx * imageScaleWidth;
                cropy = cropy * imageScaleHeight;
                cropw = cropw * imageScaleWidth;
                croph = croph * imageScaleHeight;
            }
            else if (rotation == 90) {
                // Displayed y becomes source x. Source y is measured back from the source height,
                // past the box's right edge. The box's height becomes the source width and its
                // width the source height.
                float tempx = cropy * imageScaleHeight;
                // With a 4000x3000 source, a scale of 5 and a box at 10,20 of size 100x200, source
                // x is 100 and y is 3000-50-500 = 2450. The size becomes 1000x500.
                cropy = options.outHeight - cropx * imageScaleWidth - cropw * imageScaleWidth;
                cropx = tempx;
                float tempw = croph * imageScaleHeight;
                croph = cropw * imageScaleWidth;
                cropw = tempw;
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
            }
            else if (rotation == 180) {
                // Both axes are mirrored. With a 4000x3000 source, a scale of 5 and a box at 10,20
                // of size 100x100, the result is x=3450, y=2400.
                cropx = options.outWidth - cropx * imageScaleWidth - cropw * imageScaleWidth;
                cropy = options.outHeight - cropy * imageScaleHeight - croph * imageScaleHeight;
                cropw = cropw * imageScaleWidth;
                croph = croph * imageScaleHeight;
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
            }
            else {
                // Source x is measured back from the source width, past the box's bottom edge.
                // Displayed x becomes source y. Width and height swap as at 90 degrees.
                float tempx = options.outWidth - (cropy * imageScaleHeight + croph * imageScaleHeight);
                cropy = cropx * imageScaleWidth;
                cropx = tempx;
                float tempw = croph * imageScaleHeight;
                croph = cropw * imageScaleWidth;
                cropw = tempw;
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
            }

            // Values are truncated to ints; right and bottom are the left and top plus the size.
            Rect rect = new Rect((int) cropx, (int) cropy, (int) cropx + (int) cropw, (int) cropy + (int) croph);
            options.inPreferQualityOverSpeed = true;
            options.inJustDecodeBounds = false;
            // Decoded at full resolution with the source's unrotated pixel layout; the rotation
            // travels only in the EXIF tag.
            Bitmap resultBitmap = regionDecoder.decodeRegion(rect, options);
            regionDecoder.recycle();

            File croppedFile;

            // Fixed name, so each crop replaces the previous file.
            croppedFile = new File(getFilesDir(), "giddy.jpg");

            try {
                FileOutputStream fo = new FileOutputStream(croppedFile);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                // The orientation tag is added after the pixels have been written to the file.
                ExifInterface exif = new ExifInterface(croppedFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();

                fo.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so the outer catch dismisses the dialog and re-enables the button.
                throw e;
            }

            resultBitmap.recycle();

            // The cropped file is passed under the same extra key this screen reads its input
            // from.
            Intent intent = new Intent(this, activity_view_image.class);
            intent.putExtra(GlobalVar.PHOTO_EXTRA_KEY,croppedFile.getAbsolutePath());
            startActivity(intent);

            // Recycled on the UI thread once the view has let it go, so no frame draws it recycled.
            // Nulled after recycling, so the null check in onDestroy skips a second recycle.
            mHandler.post(new Runnable() {
                public void run() {
                    cropMainImageView.setImageDrawable(null);
                    mainImage.recycle();
                    mainImage = null;
                }
            });

            // Closes this screen behind the viewer; onDestroy then dismisses the dialog.
            finish();

            // Set last, so the waiting loop in cropImage ends only after all the above is done.
            GlobalVar.progressStatus = 100;

        }
        catch(Exception e) {
            // Closes the progress dialog and lets the user crop again.
            mHandler.post(new Runnable() {
                public void run() {
                    alertDialog.dismiss();
                    cropButton.setEnabled(true);
                }
            });
            GlobalVar.progressStatus = 100;
            Log.d("giddydebug", e.getMessage());
        }

    }

    /**
     * Closes the screen without cropping; onDestroy dismisses any dialog and recycles the
     * displayed bitmap.
     */
    public void backPressed(View view) {

        finish();

    }

    /**
     * Resolves the intent's URI to a file path and decodes it off the UI thread; onPostExecute
     * then shows the result on the UI thread.
     */
    private class showImageThread extends AsyncTask<File, Void, Boolean> {

        protected Boolean doInBackground(final File... filesDir) {

            // Stores the resolved path in the field, which doCrop later uses for the
            // full-resolution decode.
            photoPath = GetImagePath.getPath(getApplicationContext(), imageUri, filesDir[0]);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            mainImage = GlobalVar.decodeSampledBitmapFromResource(photoPath, displaymetrics.widthPixels, displaymetrics.heightPixels);

            return true;

        }

        protected void onPostExecute(Boolean item) {

            // Mirrors onCreate's file branch, then closes the dialog opened by showImage.
            if (mainImage != null) cropMainImageView.setImageBitmap(mainImage);
            cropMainImageView.setCropImage(cropImageView);

            if (alertDialog != null) alertDialog.dismiss();

        }

    }

}
