package com.obdaren.obdaren;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test photos, touches and waits. A test photo's quarters are red (top left), green (top right),
 * blue (bottom left) and yellow (bottom right), so a picture's corners tell where it came from.
 */
class TestSupport {

    static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    static final int RED = 0, GREEN = 1, BLUE = 2, YELLOW = 3;

    static File jpeg(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUARTERS[i]);
            int left = (i % 2) * width / 2;
            int top = (i / 2) * height / 2;
            canvas.drawRect(left, top, left + width / 2, top + height / 2, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The index in QUARTERS of the colour nearest to the pixel's. */
    static int quarter(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int d = distance(QUARTERS[i], pixel);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** How far apart two colours are, summed over red, green and blue. */
    static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** The quarters at the picture's top left, top right, bottom left and bottom right. */
    static int[] corners(Bitmap bitmap) {
        int w = bitmap.getWidth() - 3;
        int h = bitmap.getHeight() - 3;
        return new int[]{quarter(bitmap, 2, 2), quarter(bitmap, w, 2), quarter(bitmap, 2, h), quarter(bitmap, w, h)};
    }

    /** Draws the activity's window as the screen would, so that onDraw runs, then runs what was posted. */
    static Bitmap draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        idle();
        return bitmap;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Finger down at (x, y) of the view, moved by (dx, dy) in the given steps, then lifted. */
    static void drag(Activity activity, View view, float x, float y, float dx, float dy, int steps) {
        float[] start = inWindow(view, x, y);
        float startX = start[0];
        float startY = start[1];
        touch(activity, MotionEvent.ACTION_DOWN, startX, startY);
        for (int i = 1; i <= steps; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, startX + dx * i / steps, startY + dy * i / steps);
        }
        touch(activity, MotionEvent.ACTION_UP, startX + dx, startY + dy);
    }

    /** Where a point of the view, moved and turned as it is, lies in the window. */
    static float[] inWindow(View view, float x, float y) {
        float[] point = {x, y};
        view.getMatrix().mapPoints(point);
        int[] parent = new int[2];
        ((View) view.getParent()).getLocationInWindow(parent);
        return new float[]{parent[0] + view.getLeft() + point[0], parent[1] + view.getTop() + point[1]};
    }

    static void touch(Activity activity, int action, float windowX, float windowY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, windowX, windowY, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Waits for work on a background thread, running the main looper meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /** Waits until the tasks queued for AsyncTask's serial executor have run and posted their results. */
    static void drain() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** Starts the app and waits until it has built the sticker lists. */
    static MainActivity startApp() throws Exception {
        GlobalVar.giddyList.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> GlobalVar.giddyList.size() == GlobalVar.menuImageList.size());
        return main;
    }
}
