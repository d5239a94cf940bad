/*
 * Drives MainActivity through TestSupport.startApp and checks what it builds and what its three
 * buttons start. The camera and gallery paths are followed end to end. The test plays the outside
 * app by writing a photo or registering a content stream, then delivers the result. Finally it
 * builds CropActivity from the intent it received and inspects the bitmap it shows.
 */
package com.obdaren.obdaren;

import static com.obdaren.obdaren.TestSupport.BLUE;
import static com.obdaren.obdaren.TestSupport.GREEN;
import static com.obdaren.obdaren.TestSupport.RED;
import static com.obdaren.obdaren.TestSupport.YELLOW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: the sticker lists it builds, and the camera, gallery and info buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeButtonsAndBuildsTheSixPacksInNumericOrder() throws Exception {
        MainActivity main = TestSupport.startApp();

        assertTrue(main.findViewById(R.id.img_camera).isShown());
        assertTrue(main.findViewById(R.id.img_photos).isShown());
        assertTrue(main.findViewById(R.id.img_info).isShown());
        // Starting the app stores the activity's own Resources object in the static
        // GlobalVar.systemResources.
        assertSame(main.getResources(), GlobalVar.systemResources);

        // giddyList is keyed by one drawable id per pack, and each pack carries a default colour.
        assertEquals(6, GlobalVar.giddyList.size());
        assertEquals(0xF82B7C, GlobalVar.giddyList.get(R.drawable.giddyology_54).getDefaultColour());
        assertEquals(0x000000, GlobalVar.giddyList.get(R.drawable.emoji_06).getDefaultColour());
        List<Object> giddyology = new ArrayList<Object>(GlobalVar.giddyList.get(R.drawable.giddyology_54).getGiddys().keySet());
        assertEquals(54, giddyology.size());
        assertEquals(R.drawable.giddyology_01, giddyology.get(0));
        assertEquals(R.drawable.giddyology_02, giddyology.get(1));
        assertEquals(R.drawable.giddyology_10, giddyology.get(9));
        List<Object> sayit = new ArrayList<Object>(GlobalVar.giddyList.get(R.drawable.sayit_31).getGiddys().keySet());
        assertEquals(49, sayit.size());
        // The sayit names are not zero-padded, so sayit_2 sitting second shows the order follows
        // the number; a text sort would put names such as sayit_10 ahead of it.
        assertEquals(R.drawable.sayit_2, sayit.get(1));
        assertEquals(R.drawable.sayit_33, sayit.get(31));
        assertEquals(110, GlobalVar.giddyList.get(R.drawable.emoji_06).getGiddys().size());

        // The info button starts activity_info directly, and Robolectric only records the intent.
        main.findViewById(R.id.img_info).performClick();
        assertEquals(activity_info.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's media scanner, which Android asks for a file URI handed to the camera. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining overrides are the abstract members every ContentProvider must supply, and
         * they answer with nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoOpensCropScreenTurnedByItsExifOrientation() throws Exception {
        Robolectric.buildContentProvider(MediaScanner.class).create("media");
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.img_camera).performClick();

        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera: it writes a 400 x 300 JPEG with EXIF orientation 6 at the path the app
        // asked for, then returns RESULT_OK with no data, since the photo already sits at that
        // path.
        TestSupport.jpeg(new File(output.getPath()), 400, 300, 6);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the file path, not a URI.
        assertEquals(output.getPath(), crop.getStringExtra(GlobalVar.PHOTO_EXTRA_KEY));

        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) cropActivity.findViewById(R.id.cropImageMain)).getDrawable()).getBitmap();
        // 300 x 400 once turned, fitted to the 320 x 470 screen
        assertEquals(320, shown.getWidth());
        // 400 * 320 / 300 = 426.67, cut to 426.
        assertEquals(426, shown.getHeight());
        // A 90 degree turn moves the old bottom left blue quarter to the top left and the old top
        // left red one to the top right.
        assertArrayEquals(new int[]{BLUE, RED, YELLOW, GREEN}, TestSupport.corners(shown));
    }

    @Test
    public void pickedPhotoIsCopiedAndShownOnTheCropScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.img_photos).performClick();

        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(new File(main.getCacheDir(), "gallery.jpg"), 400, 300, 1).toPath());
        // Robolectric's content resolver serves the registered bytes when the app opens this URI.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(main).getNextStartedActivity();
        // A picked photo arrives with an empty path and the content URI instead.
        assertEquals("", crop.getStringExtra(GlobalVar.PHOTO_EXTRA_KEY));
        assertEquals(picked, crop.getParcelableExtra(GlobalVar.PHOTO_EXTRA_URI));

        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        ImageView image = cropActivity.findViewById(R.id.cropImageMain);
        // The crop screen loads this photo asynchronously, so the test polls until the image view
        // gets its drawable.
        TestSupport.waitFor(() -> image.getDrawable() != null);

        // The latest alert dialog must exist and be closed by the time the picture shows.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        File[] copies = cropActivity.getFilesDir().listFiles();
        // The app keeps its own copy: exactly one file in its files directory, byte for byte the
        // picked photo.
        assertEquals(1, copies.length);
        assertArrayEquals(photo, Files.readAllBytes(copies[0].toPath()));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertArrayEquals(new int[]{RED, GREEN, BLUE, YELLOW}, TestSupport.corners(shown));
    }
}
