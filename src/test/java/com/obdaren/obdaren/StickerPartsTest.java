/*
 * Exercises three parts on a fixed 480 x 800 dp screen. CustomGiddyImageView items in a
 * CustomScrollView are dragged out into a CustomRelativeLayout, then moved, scaled and removed. It
 * also covers the ShareImageAdaptor's cells, reused ones included, and SVGParser's optional colour
 * swap. Touches go through TestSupport, which sends them to the window's decor view and runs the
 * main looper after each one.
 */
package com.obdaren.obdaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * The drag-out sticker list, the share icons and the SVG colour swap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StickerPartsTest {

    /**
     * Renders a picture into a bitmap of its own size and returns the middle pixel, alpha
     * included.
     */
    private static int centre(Picture picture) {
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void sidewaysDragCopiesAListItemThatFollowsTheFingerAndCanThenBeEdited() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CustomRelativeLayout layout = new CustomRelativeLayout(host);
        ImageView mainImage = new ImageView(host);
        TextView test = new TextView(host);
        CustomScrollView list = new CustomScrollView(host);
        LinearLayout items = new LinearLayout(host);
        items.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) {
            CustomGiddyImageView item = new CustomGiddyImageView(host);
            // the last item is wider than tall
            item.setImageResource(i < 2 ? R.drawable.ic_share_facebook : R.drawable.rectanglecropgrey, 0, 0);
            item.mainImage = mainImage;
            item.debugText = test;
            items.addView(item);
        }
        list.addView(items);
        layout.addView(list);
        host.setContentView(layout);
        // Runs the main looper so the views are laid out before touch points are computed from
        // their positions.
        TestSupport.idle();

        View item = items.getChildAt(1);
        float[] start = TestSupport.inWindow(item, item.getWidth() / 2f, item.getHeight() / 2f);
        TestSupport.touch(host, MotionEvent.ACTION_DOWN, start[0], start[1]);
        // Six steps of 20 across and 5 down end 120 across and 30 down, a mostly sideways drag.
        for (int step = 1; step <= 6; step++) {
            TestSupport.touch(host, MotionEvent.ACTION_MOVE, start[0] + 20 * step, start[1] + 5 * step);
        }
        TestSupport.touch(host, MotionEvent.ACTION_UP, start[0] + 120, start[1] + 30);

        // The copy is added to the layout beside the list and shares the item's Drawable instance.
        // It stops where the finger lifted, within one pixel.
        assertEquals(2, layout.getChildCount());
        CustomGiddyImageView copy = (CustomGiddyImageView) layout.getChildAt(1);
        assertSame(((ImageView) item).getDrawable(), copy.getDrawable());
        assertEquals(start[0] + 120, copy.getX(), 1);
        assertEquals(start[1] + 30, copy.getY(), 1);

        TestSupport.drag(host, copy, copy.getWidth() / 2f, copy.getHeight() / 2f, -30, 20, 3);
        // Moving the copy by -30 across takes its x from start + 120 to start + 90.
        assertEquals(start[0] + 90, copy.getX(), 1);
        int width = copy.getWidth();
        // Grabbing 10 px inside the bottom right corner and pulling 40 px outward adds 80 px to
        // the width. The width is measured after TestSupport.draw has run onDraw and the posted
        // work.
        TestSupport.drag(host, copy, width - 10, copy.getHeight() - 10, 40, 40, 4);
        TestSupport.draw(host);
        assertEquals(width + 80, copy.getWidth(), 2);

        // A tap with no movement, 10 px inside the top left corner, removes the copy.
        TestSupport.drag(host, copy, 10, 10, 0, 0, 1);
        assertNull(copy.getParent());
        assertEquals(1, layout.getChildCount());

        // after a drag-out that the system cancels, the next one copies the item again
        View wide = items.getChildAt(2);
        start = TestSupport.inWindow(wide, wide.getWidth() / 2f, wide.getHeight() / 2f);
        TestSupport.touch(host, MotionEvent.ACTION_DOWN, start[0], start[1]);
        TestSupport.touch(host, MotionEvent.ACTION_MOVE, start[0] + 100, start[1]);
        TestSupport.touch(host, MotionEvent.ACTION_CANCEL, start[0] + 100, start[1]);
        // The cancelled drag still leaves its copy, giving the list plus one copy.
        assertEquals(2, layout.getChildCount());
        TestSupport.touch(host, MotionEvent.ACTION_DOWN, start[0], start[1]);
        TestSupport.touch(host, MotionEvent.ACTION_MOVE, start[0] + 100, start[1]);
        TestSupport.touch(host, MotionEvent.ACTION_UP, start[0] + 100, start[1]);
        assertEquals(3, layout.getChildCount());

        // scaled from its corner, the wide copy stays wide
        copy = (CustomGiddyImageView) layout.getChildAt(2);
        width = copy.getWidth();
        float shape = (float) copy.getHeight() / width;
        // A ratio below 0.95 confirms the copy kept the wide drawable's shape.
        assertTrue(shape < 0.95f);
        TestSupport.drag(host, copy, width - 10, copy.getHeight() - 10, 40, 40, 4);
        TestSupport.draw(host);
        assertTrue(copy.getWidth() > width);
        // The height-to-width ratio may drift by at most 0.1 after the corner scale.
        assertEquals(shape, (float) copy.getHeight() / copy.getWidth(), 0.1);
    }

    @Test
    public void shareIconsEachSitInACellCarryingTheirId() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShareImageAdaptor adaptor = new ShareImageAdaptor(host);
        GridView grid = new GridView(host);
        // Seven cells, whose ids together must equal the keys of GlobalVar.shareImageList.
        assertEquals(7, adaptor.getCount());
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < adaptor.getCount(); i++) {
            ViewGroup cell = (ViewGroup) adaptor.getView(i, null, grid);
            ImageView icon = (ImageView) cell.getChildAt(0);
            assertEquals(cell.getId(), icon.getId());
            assertNotNull(icon.getDrawable());
            ids.add(cell.getId());
        }
        assertEquals(GlobalVar.shareImageList.keySet(), ids);

        // a cell scrolled out and handed back for another place shows that place's icon
        ViewGroup cell = (ViewGroup) adaptor.getView(1, adaptor.getView(0, null, grid), grid);
        ViewGroup own = (ViewGroup) adaptor.getView(1, null, grid);
        assertEquals(own.getId(), cell.getId());
        assertEquals(own.getId(), cell.getChildAt(0).getId());
        assertEquals(top(own), top(cell));
    }

    /** The colour at the top middle of a share cell's icon, above its word. */
    private static int top(ViewGroup cell) {
        // Assumes the icon drawable is a BitmapDrawable; row 4 keeps the sample off the very edge.
        Bitmap icon = ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, 4);
    }

    @Test
    public void svgColourSwapRedrawsOnlyTheSearchedColour() {
        // The activity is only created, not set up, and its Resources suffice for parsing.
        android.content.res.Resources resources = Robolectric.buildActivity(Activity.class).get().getResources();
        SVG plain = SVGParser.getSVGFromResource(resources, R.drawable.giddyologyplus_01);
        // Without a swap, the drawing is opaque 0xFF7000 at its middle.
        assertEquals(0xFFFF7000, centre(plain.createPictureDrawable().getPicture()));
        // Resizing to 50 x 20 sets the picture's width and keeps the middle colour.
        Picture small = plain.resizePicture(50, 20);
        assertEquals(50, small.getWidth());
        assertEquals(0xFFFF7000, centre(small));

        // Searching 0xFF7000, given without alpha, and replacing it with 0x08D2EE turns the middle
        // opaque 0x08D2EE.
        assertEquals(0xFF08D2EE, centre(SVGParser.getSVGFromResource(resources, R.drawable.giddyologyplus_01, 0xFF7000, 0x08D2EE)
                .createPictureDrawable().getPicture()));
        // Searching a colour not drawn at the middle leaves it at 0xFF7000.
        assertEquals(0xFFFF7000, centre(SVGParser.getSVGFromResource(resources, R.drawable.giddyologyplus_01, 0xF82B7C, 0x08D2EE)
                .createPictureDrawable().getPicture()));
    }
}
