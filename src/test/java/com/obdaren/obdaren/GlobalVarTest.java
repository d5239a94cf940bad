/*
 * Checks GlobalVar's bitmap helpers against fixed numbers and against generated photos whose
 * coloured quarters, read by TestSupport.corners, show how a decoded picture was turned.
 */
package com.obdaren.obdaren;

import static com.obdaren.obdaren.TestSupport.BLUE;
import static com.obdaren.obdaren.TestSupport.GREEN;
import static com.obdaren.obdaren.TestSupport.RED;
import static com.obdaren.obdaren.TestSupport.YELLOW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The bitmap rules that the crop screen and the editor rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalVarTest {

    private File photo(int width, int height, int orientation) throws Exception {
        return TestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), width, height, orientation);
    }

    @Test
    public void fittedRectAndSampleSizeFollowTheLimitingSide() {
        // 400 x 300 into 200 x 200: the width is the tighter side (2 against 1.5), so both sides
        // halve to 200 x 150.
        assertEquals(new Rect(0, 0, 200, 150), GlobalVar.calculateDstRect(400, 300, 200, 200));
        assertEquals(new Rect(0, 0, 150, 200), GlobalVar.calculateDstRect(300, 400, 200, 200));

        assertEquals(4, GlobalVar.calculateSampleSize(4000, 3000, 1000, 1000));
        // Both 3000/1000 and 3600/1200 are 3, and a photo smaller than the target gives 0, not 1.
        assertEquals(3, GlobalVar.calculateSampleSize(3000, 3600, 1000, 1200));
        assertEquals(0, GlobalVar.calculateSampleSize(400, 300, 1000, 1000));
    }

    @Test
    public void rotationComesFromTheExifOrientation() throws Exception {
        int[][] cases = {{1, 0}, {3, 180}, {6, 90}, {8, 270}};
        for (int[] c : cases) {
            // EXIF orientations 1, 3, 6 and 8 map to 0, 180, 90 and 270 degrees.
            assertEquals(c[1], GlobalVar.getRotationRequired(photo(40, 30, c[0]).getAbsolutePath()), 0);
        }
        // A missing file yields 0 rather than an exception.
        assertEquals(0, GlobalVar.getRotationRequired("/no/such/photo.jpg"), 0);
    }

    @Test
    public void decodedPhotoIsTurnedAndFittedEvenWhenSmallerThanTheScreen() throws Exception {
        // Turned to 1200 x 1600 and fitted to 320 wide, the height is 1600 * 320 / 1200 = 426.67,
        // cut to 426; the old top right quarter now sits top left.
        Bitmap big = GlobalVar.decodeSampledBitmapFromResource(photo(1600, 1200, 8).getAbsolutePath(), 320, 470);
        assertEquals(320, big.getWidth());
        assertEquals(426, big.getHeight());
        assertArrayEquals(new int[]{GREEN, YELLOW, RED, BLUE}, TestSupport.corners(big));

        // Though smaller than the screen, the photo is still scaled up: 200 x 100 becomes 320 x
        // 160.
        Bitmap small = GlobalVar.decodeSampledBitmapFromResource(photo(200, 100, 1).getAbsolutePath(), 320, 470);
        assertEquals(320, small.getWidth());
        assertEquals(160, small.getHeight());
        assertArrayEquals(new int[]{RED, GREEN, BLUE, YELLOW}, TestSupport.corners(small));
    }
}
