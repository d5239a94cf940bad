/*
 * Static holder for values shared across the app: intent extra keys, group and share titles, the
 * resource-to-data tables behind the menus, and bitmap helpers. systemResources must be assigned
 * before the adaptors decode placeholders or render SVGs, and giddyList stays empty until a caller
 * puts entries in it for GiddyImageAdaptor to read by key. The bitmap path decodes a photo file at
 * a reduced sample size, rotates it by its EXIF orientation, and draws it into a bitmap that fits
 * inside a target size with its aspect ratio kept.
 */
package com.obdaren.obdaren;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.util.Hashtable;
import java.util.LinkedHashMap;

public final class GlobalVar
{
    /**
     * Static and mutable; GiddyImageAdaptor reads it for both the placeholder and the SVG render.
     */
    public static Resources systemResources;

    public static final String CROPPED_PHOTO_KEY = "CROPPED_PHOTO";
    public static final String PHOTO_EXTRA_KEY = "CAPTURED_PHOTO_FILE";
    public static final String PHOTO_EXTRA_URI = "CAPTURED_PHOTO_URI";
    public static final int MENU_IMAGE_SIZE = 130;
    /**
     * Mutable at run time, while CROP_BOARDER_DISTANCE_ORIGINAL keeps the starting value of 36.
     */
    public static int CROP_BOARDER_DISTANCE = 36;
    public static final int CROP_BOARDER_DISTANCE_ORIGINAL = 36;

    public final static String INSTRA_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public final static String INSTRA_CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
    public final static String INSTRA_CALLBACK_URL = "instagram://connect";

    public final static String GIDDYOLOGYPLUS = "Giddyology+";
    public final static String GIDDYOLOGY = "Giddyology";
    public final static String MOUSTACHES = "Moustaches";
    public final static String BIRDIES = "Birdies";
    public final static String SAYIT = "Sayit";
    public final static String EMOJI = "Emoji One";

    public final static String COPY = "Copy";
    public final static String FACEBOOK = "Facebook";
    public final static String TWITTER = "Twitter";
    public final static String INSTAGRAM = "Instagram";
    public final static String EMAIL = "Email";
    public final static String SMS = "SMS";
    public final static String CAMERA_ROLL = "Camera Roll";

    public static Activity progressActivity;
    public static int progressStatus = 0;

    /**
     * Title and default colour for one menu group.
     */
    static class giddydata {
        public giddydata(String group, int colour) {
            // Set all menu images to have a default colour!

            title = group;
            defaultColour = colour;
        }

        public String getTitle() {
            return title;
        }
        public int getDefaultColour(){ return defaultColour; }

        private String title;
        private int defaultColour;
    }

    /**
     * Raw LinkedHashMap that GiddyImageAdaptor reads as resource id to Bitmap, where a null value
     * marks an image not rendered yet.
     */
    static class giddylistdata {
        public giddylistdata(LinkedHashMap giddylistitems, int colour) {
            giddys = giddylistitems;
            defaultColour = colour;
        }

        public LinkedHashMap getGiddys() {
            return giddys;
        }
        public int getDefaultColour(){ return defaultColour; }

        private LinkedHashMap giddys;
        private int defaultColour;
    }

    /**
     * Keyed by the integers passed to GiddyImageAdaptor as loadGiddyKey; Hashtable rejects null
     * keys and values.
     */
    public static Hashtable<Integer, giddylistdata> giddyList = new Hashtable<Integer, GlobalVar.giddylistdata>();

    /**
     * Double-brace initialisation; LinkedHashMap keeps the menu in this put order, and the colours
     * are 24-bit values with no alpha byte.
     */
    static final LinkedHashMap<Integer, giddydata> menuImageList = new LinkedHashMap<Integer, giddydata>()
    {
        {
            put(R.drawable.giddyologyplus_01, new giddydata(GIDDYOLOGYPLUS, 0xFF7000));
            put(R.drawable.giddyology_54, new giddydata(GIDDYOLOGY, 0xF82B7C));
            put(R.drawable.moustaches_01, new giddydata(MOUSTACHES, 0xFF7000));

            put(R.drawable.birdies_33, new giddydata(BIRDIES, 0xF4E806));
            put(R.drawable.sayit_31, new giddydata(SAYIT, 0x000000));
            put(R.drawable.emoji_06, new giddydata(EMOJI, 0x000000));
        }
    };

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        // Fits the source inside the destination with its aspect kept, anchored top-left:
        // 4000x3000 into 1000x1000 has a source aspect of 1.33 > 1, so the width fills and the
        // height is 1000 / 1.333 = 750, giving Rect(0, 0, 1000, 750).
        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;

        if (srcAspect > dstAspect) {
            return new Rect(0, 0, dstWidth, (int)(dstWidth / srcAspect));
        } else {
            return new Rect(0, 0, (int)(dstHeight * srcAspect), dstHeight);
        }
    }

    public static float getRotationRequired(String photoPath)
    {
        float rotate = 0;

        // Orientation 3, 6 and 8 map to 180, 90 and 270 degrees and any other value gives 0; a
        // missing or non-numeric tag makes the parse throw, which is caught, so the result stays
        // 0.
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            String exifOrientation = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            int rotationInDegrees = Integer.parseInt(exifOrientation);

            switch (rotationInDegrees) {
                case 3:
                    rotate = 180;
                    break;
                case 6:
                    rotate = 90;
                    break;
                case 8:
                    rotate = 270;
                    break;
            }
        } catch(Exception e) {
            Log.d("giddydebug", e.getMessage());
        }

        return rotate;
    }

    public static Bitmap getRotatedBitmap(Bitmap original, String photoPath)
    {
        Bitmap rotatedBitmap = null;

        // Any Throwable from reading or rotating, for example running out of memory, is swallowed
        // and null is returned.
        try {
            float rotate = getRotationRequired(photoPath);

            rotatedBitmap = rotateBitmap(original, rotate);
        } catch(Throwable e) {

        }

        return rotatedBitmap;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap,float rotate)
    {
        // With no rotation the same bitmap object comes back rather than a copy.
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    public static Bitmap decodeSampledBitmapFromResource(String currentPhotoPath,
                                                         int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, options);
        // E.g. a 4000x3000 photo for a 1000x1000 target: aspect 1.33 > 1, so 4000 / 1000 gives a
        // sample size of 4 and the decode is about 1000x750.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
        if(options.inSampleSize < 1)
        {
            // Image is smaller than requested, decode at full size
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        final Bitmap result = BitmapFactory.decodeFile(currentPhotoPath, options);

        final Bitmap rotatedBitmap =  GlobalVar.getRotatedBitmap(result, currentPhotoPath);

        // The final size comes from calculateDstRect, so the result fits inside width by height
        // rather than filling it; sampling only cuts the decode cost first.
        Bitmap cropBitmap = createScaledBitmap(rotatedBitmap, width, height);

        result.recycle();
        rotatedBitmap.recycle();

        return cropBitmap;
    }

    // Sample size taken from the dimension that limits fitting into the destination
    public static int calculateSampleSize(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        // Integer division rounds down, so the sampled image stays at least as large as the target
        // on the limiting side; BitmapFactory may lower the value further to a power of two.
        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;

        if (srcAspect > dstAspect) {
            return srcWidth / dstWidth;
        } else {
            return srcHeight / dstHeight;
        }
    }

    public static Bitmap createScaledBitmap(
            Bitmap unscaledBitmap, int dstWidth, int dstHeight)
    {
        final Rect srcRect = new Rect(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());
        final Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight);
        // The bitmap is exactly dstRect's size, and RGB_565 stores no alpha, so transparent source
        // areas do not survive.
        final Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG smooths the down-scaling instead of picking nearest pixels.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * Hashtable has no defined order, so ShareImageAdaptor does not list the icons in this put
     * order.
     */
    static final Hashtable<Integer, String> shareImageList = new Hashtable<Integer, String>() {
        {
            put(R.drawable.ic_share_facebook, FACEBOOK);
            put(R.drawable.ic_share_instagram, INSTAGRAM);
            put(R.drawable.ic_share_twitter, TWITTER);
            put(R.drawable.ic_share_copy, COPY);
            put(R.drawable.ic_share_email, EMAIL);
            put(R.drawable.ic_share_sms, SMS);
            put(R.drawable.ic_share_camera_roll, CAMERA_ROLL);
        }
    };

    /**
     * Colour swatch resource to colour value, iterated in this put order.
     */
    static final LinkedHashMap<Integer, Integer> giddyColours = new LinkedHashMap<Integer, Integer>()
        {
            {
                put(R.drawable.colour_giddygreen, 0x8ED80F);
                put(R.drawable.colour_giddylightblue, 0x08D2EE);
                put(R.drawable.colour_giddyorange, 0xFE7810);
                put(R.drawable.colour_giddypink, 0xF62B7C);
                put(R.drawable.colour_giddyyellow, 0xFFDF00);
            }
        };
}
