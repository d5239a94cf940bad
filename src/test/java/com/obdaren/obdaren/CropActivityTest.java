/*
 * Robolectric tests for CropActivity that open it on a generated 400 x 300 JPEG with a chosen EXIF
 * orientation, drive the crop box with simulated touches and the two mode buttons, and check the
 * box's position and size against the photo view. The crop tests press the crop button, wait for
 * the activity to finish, and decode the saved giddy.jpg that the editor intent names. The fields
 * hold the activity and its photo and box views from the latest open call, so every test calls
 * open first.
 */
package com.obdaren.obdaren;

import static com.obdaren.obdaren.TestSupport.BLUE;
import static com.obdaren.obdaren.TestSupport.GREEN;
import static com.obdaren.obdaren.TestSupport.RED;
import static com.obdaren.obdaren.TestSupport.YELLOW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * The crop screen: the crop box, its two modes, and the crop itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private CropActivity activity;
    private View image;
    private View box;

    /** Opens the crop screen on a 400 x 300 photo with the given EXIF orientation, drawn once. */
    private void open(int orientation) throws Exception {
        File photo = TestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 400, 300, orientation);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
        intent.putExtra(GlobalVar.PHOTO_EXTRA_KEY, photo.getAbsolutePath());
        activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        image = activity.findViewById(R.id.cropImageMain);
        // The box is taken as the second child of the crop layout, the one after the photo view.
        box = ((ViewGroup) activity.findViewById(R.id.cropRelativeLayoutMain)).getChildAt(1);
        // Positions and sizes are read only after these frames have laid the views out.
        TestSupport.draw(activity);
        TestSupport.draw(activity);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper for a second lets work posted by the click run before the next
        // frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.draw(activity);
    }

    /**
     * Reads one pixel of the button's bitmap; the tests compare it to tell the selected mode's
     * button from the other.
     */
    private static int buttonColour(View button) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 4); // above the button's word
    }

    /** Crops and returns the saved picture, after checking where the app went. */
    private Bitmap crop() throws Exception {
        activity.findViewById(R.id.cropImageButton).performClick();
        // Cropping ends by finishing the activity, so polling isFinishing also covers a crop that
        // completes after the click returns.
        TestSupport.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity_view_image.class.getName(), next.getComponent().getClassName());
        // The crop is saved under a fixed name in the app's files folder, and the editor receives
        // that path under the same extra key the crop screen was opened with.
        File saved = new File(activity.getFilesDir(), "giddy.jpg");
        assertEquals(saved.getAbsolutePath(), next.getStringExtra(GlobalVar.PHOTO_EXTRA_KEY));
        return BitmapFactory.decodeFile(saved.getAbsolutePath());
    }

    private int savedOrientation() throws Exception {
        // A file with no orientation tag gives -1, so a missing tag fails the equality checks.
        return new ExifInterface(new File(activity.getFilesDir(), "giddy.jpg").getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    }

    @Test
    public void squareBoxStartsAtTheImageCornerAndMovesOnlyWithinTheImage() throws Exception {
        open(1);
        int border = GlobalVar.CROP_BOARDER_DISTANCE;
        // The box reaches 36 px beyond the image on each side, so a square box on a landscape
        // photo is the image height plus 72 in both directions.
        assertEquals(36, border);
        assertEquals(image.getX() - border, box.getX(), 0);
        assertEquals(image.getY() - border, box.getY(), 0);
        assertEquals(image.getHeight() + 2 * border, box.getWidth());
        assertEquals(box.getWidth(), box.getHeight());

        float startX = box.getX();
        // Dragged from its centre 30 px to the right in three steps, the box moves exactly that
        // far.
        TestSupport.drag(activity, box, box.getWidth() / 2f, box.getHeight() / 2f, 30, 0, 3);
        assertEquals(startX + 30, box.getX(), 0);

        // dragged far past the right and bottom edges: it stops inside the image
        TestSupport.drag(activity, box, box.getWidth() / 2f, box.getHeight() / 2f, 400, 400, 80);
        // right is the box's inner right edge, its right minus the border; it must lie on or
        // within 6 px inside the image's right edge, while y stays put because the square already
        // spans the full height.
        float right = box.getX() + box.getWidth() - border;
        assertTrue(right <= image.getX() + image.getWidth());
        assertTrue(right > image.getX() + image.getWidth() - 6);
        assertEquals(image.getY() - border, box.getY(), 0);

        // The opposite drag stops the inner left edge on or within 6 px of the image's left edge.
        TestSupport.drag(activity, box, box.getWidth() / 2f, box.getHeight() / 2f, -400, -400, 80);
        assertTrue(box.getX() + border >= image.getX());
        assertTrue(box.getX() + border < image.getX() + 6);
    }

    @Test
    public void cornerDragResizesSquareOrInTheImageProportions() throws Exception {
        open(1);
        int border = GlobalVar.CROP_BOARDER_DISTANCE;
        int width = box.getWidth();
        // a tap inside the box that does not move it leaves it where it is for the corner drag
        float[] inside = TestSupport.inWindow(box, width / 2f, box.getHeight() / 2f);
        TestSupport.touch(activity, MotionEvent.ACTION_DOWN, inside[0], inside[1]);
        TestSupport.touch(activity, MotionEvent.ACTION_UP, inside[0], inside[1]);
        float x = box.getX();
        float y = box.getY();
        // Grabbing 10 px inside the bottom-right corner and pulling 60 left and 20 up shrinks the
        // square by the 60 px horizontal pull, not the 20 px vertical one, and the top-left corner
        // stays where it was.
        TestSupport.drag(activity, box, width - 10, box.getHeight() - 10, -60, -20, 6);
        TestSupport.draw(activity);
        assertEquals(width - 60, box.getWidth());
        assertEquals(box.getWidth(), box.getHeight());
        assertEquals(x, box.getX(), 0);
        assertEquals(y, box.getY(), 0);

        // the top-left corner shrinks it towards the bottom-right edge, which stays where it was
        float bottom = box.getY() + box.getHeight();
        // A 20 px pull on the top-left corner takes off another 20, giving width - 80, while the
        // bottom edge holds within 1 px.
        TestSupport.drag(activity, box, 10, 10, 20, 20, 2);
        TestSupport.draw(activity);
        assertEquals(width - 80, box.getWidth());
        assertEquals(bottom, box.getY() + box.getHeight(), 1);

        // Full-image mode resets the box to the whole framed image, so the 80 px pull comes off
        // the full framed width and the height follows its proportion; for example, a 400 x 300
        // image view gives 472 / 372, about 1.27, matched within 0.02.
        click(R.id.org_crop);
        TestSupport.drag(activity, box, box.getWidth() - 10, box.getHeight() - 10, -80, 0, 8);
        TestSupport.draw(activity);
        float proportion = (float) (image.getWidth() + 2 * border) / (image.getHeight() + 2 * border);
        assertEquals(proportion, (float) box.getWidth() / box.getHeight(), 0.02);
        assertEquals(image.getWidth() + 2 * border - 80, box.getWidth());
    }

    @Test
    public void fullImageButtonBoxesTheWholeImageAndSquareButtonBringsTheSquareBack() throws Exception {
        open(1);
        int border = GlobalVar.CROP_BOARDER_DISTANCE;
        View square = activity.findViewById(R.id.square_crop);
        View whole = activity.findViewById(R.id.org_crop);
        int on = buttonColour(square);
        int off = buttonColour(whole);
        // The selected mode's button is drawn 0xFFFF7000 and the other 0xFF9E9E9E, and the pair
        // swaps whenever the mode changes.
        assertEquals(0xFFFF7000, on);
        assertEquals(0xFF9E9E9E, off);
        // The square is moved 20 px first, so the later check can tell a restored square from a
        // fresh one reset to the image corner.
        TestSupport.drag(activity, box, box.getWidth() / 2f, box.getHeight() / 2f, 20, 0, 2);
        float squareX = box.getX();
        int squareWidth = box.getWidth();

        click(R.id.org_crop);
        assertEquals(image.getX() - border, box.getX(), 0);
        assertEquals(image.getY() - border, box.getY(), 0);
        assertEquals(image.getWidth() + 2 * border, box.getWidth());
        assertEquals(image.getHeight() + 2 * border, box.getHeight());
        assertEquals(off, buttonColour(square));
        assertEquals(on, buttonColour(whole));

        // Switching back restores the square's earlier position and size rather than starting a
        // new square.
        click(R.id.square_crop);
        assertEquals(squareX, box.getX(), 0);
        assertEquals(squareWidth, box.getWidth());
        assertEquals(squareWidth, box.getHeight());
        assertEquals(on, buttonColour(square));
        assertEquals(off, buttonColour(whole));
    }

    @Test
    public void cropSavesTheBoxedRegionAtFullResolutionAndOpensTheEditor() throws Exception {
        // In the two quarter-turn orientations the stored pixels are 400 x 300 while the view
        // shows them turned, so a full-image crop must still save the stored size, with the corner
        // colours in TestSupport.corners order and the EXIF tag copied to the saved file.
        for (int orientation : new int[]{ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270}) {
            open(orientation);
            click(R.id.org_crop);

            Bitmap saved = crop();
            assertEquals(400, saved.getWidth());
            assertEquals(300, saved.getHeight());
            assertArrayEquals(new int[]{RED, GREEN, BLUE, YELLOW}, TestSupport.corners(saved));
            assertEquals(orientation, savedOrientation());
            // the crop screen can still draw a frame while the editor opens
            TestSupport.draw(activity);
        }
    }

    @Test
    public void aFailedCropClosesTheProgressAndLetsTheUserTryAgain() throws Exception {
        open(1);
        // Deleting the source photo after the screen has opened makes the crop fail when it reads
        // the photo.
        new File(activity.getCacheDir(), "photo.jpg").delete();
        View cropButton = activity.findViewById(R.id.cropImageButton);
        cropButton.performClick();
        // progressStatus reaching 100 marks the end of the attempt; after it, the dialog must be
        // closed, the button enabled again and the activity still open.
        TestSupport.waitFor(() -> GlobalVar.progressStatus == 100);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(cropButton.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheCropScreen() throws Exception {
        open(1);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.cropImageButton).getParent())).getChildAt(0).performClick();
        // The back control is taken as the first child of the crop button's parent, and a click on
        // it finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * A box over the bottom-right corner of the turned photo comes from the quarter of the photo
     * that the EXIF rotation puts there.
     */
    @Test
    public void cropMapsTheBoxThroughEachExifRotation() throws Exception {
        // Each row holds the EXIF orientation, the colour expected across the whole crop, and the
        // orientation expected in the saved file. Orientation 1 is upright, 6 and 8 are quarter
        // turns and 3 a half turn, so the bottom-right quarter of the shown photo comes from a
        // different generated corner each time.
        int[][] cases = {{1, YELLOW, 1}, {6, GREEN, 6}, {3, RED, 3}, {8, BLUE, 8}};
        for (int[] c : cases) {
            open(c[0]);
            // shrink the square to about half the short side, then push it into the corner
            int half = Math.min(image.getWidth(), image.getHeight()) / 2;
            TestSupport.drag(activity, box, box.getWidth() - 10, box.getHeight() - 10, -half, -half, 10);
            TestSupport.draw(activity);
            TestSupport.drag(activity, box, box.getWidth() / 2f, box.getHeight() / 2f, 400, 400, 100);
            // shown is the box's inner width in view pixels, and scale maps view pixels to photo
            // pixels through the short side, which is 300 in the photo. For example, a 360 px
            // short side and a 180 px inner box give a saved crop 150 px wide, within 2.
            float shown = box.getWidth() - 2 * GlobalVar.CROP_BOARDER_DISTANCE;
            float scale = 300 / (float) Math.min(image.getWidth(), image.getHeight());

            Bitmap saved = crop();
            assertEquals(scale * shown, saved.getWidth(), 2);
            // The crop stays square within a pixel, whatever the rotation.
            assertEquals(saved.getWidth(), saved.getHeight(), 1);
            int[] all = {c[1], c[1], c[1], c[1]};
            assertArrayEquals("orientation " + c[0], all, TestSupport.corners(saved));
            assertEquals(c[2], savedOrientation());
        }
    }
}
