/*
 * Robolectric tests for activity_view_image on a 480 x 800 dp screen, opened on a 400 x 300 JPEG
 * placed where the crop screen saves it. They cover the pack menu and sticker panel; adding,
 * recolouring, moving, scaling, turning and removing stickers; the finger line on the photo; and
 * saving and sharing. Most checks read pixels from a drawn screen bitmap at points in a view's own
 * coordinates, or map a sticker point through the photo's place and scale into the saved picture.
 * Every test but one calls open first.
 */
package com.obdaren.obdaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The sticker editor, opened on a cropped photo as the crop screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EditorTest {

    private activity_view_image editor;
    private CustomRelativeLayout layout;
    private CustomImageViewMainImage photo;
    private ViewGroup menu;

    private void open() throws Exception {
        TestSupport.startApp();
        // The photo is written as giddy.jpg in the files folder, the name and place CropActivity
        // saves to, with orientation 1.
        File cropped = TestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "giddy.jpg"), 400, 300, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_view_image.class);
        intent.putExtra(GlobalVar.PHOTO_EXTRA_KEY, cropped.getAbsolutePath());
        editor = Robolectric.buildActivity(activity_view_image.class, intent).setup().get();
        layout = editor.findViewById(R.id.rLayoutViewImage);
        photo = editor.findViewById(R.id.capturedImage);
        menu = editor.findViewById(R.id.scrollview);
        settle();
    }

    /** Lets animations end and draws the screen twice, as frames would. */
    private Bitmap settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.draw(editor);
        return TestSupport.draw(editor);
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        settle();
    }

    private static int pixel(Bitmap screen, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Alpha is masked off, so checks compare plain 0xRRGGBB values.
        return screen.getPixel(at[0] + (int) x, at[1] + (int) y) & 0xFFFFFF;
    }

    private GridView grid() {
        return editor.findViewById(R.id.giddy_grid);
    }

    private CustomGiddyImageViewSVG addSticker(int pack) {
        tap(pack);
        // Clicking the first cell of the opened pack adds that pack's first sticker, which the
        // layout then reports as the selected image.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        settle();
        return layout.getSelectedImage();
    }

    /** Waits for the save and returns the picture that the share chooser was given. */
    private Intent shared() throws Exception {
        // Saving does not finish within the click, so the test polls until the share chooser has
        // been started.
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND intent with a fixed caption; callers read the picture
        // from its EXTRA_STREAM.
        assertEquals("#obdarenApp @sampleaccount", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    private static File file(Intent send) {
        // The shared URI is read as a file URI, so its path names the saved file directly.
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    private static boolean near(int colour, int pixel) {
        // Saved pictures are JPEG, so colours are compared by distance below 40 rather than
        // exactly.
        return TestSupport.distance(colour, pixel) < 40;
    }

    /** The pixel of the saved picture under a point of the sticker as it stands on the screen. */
    private int savedPixel(Bitmap saved, CustomGiddyImageViewSVG sticker, float x, float y) {
        float[] at = TestSupport.inWindow(sticker, x, y);
        int[] photoAt = new int[2];
        photo.getLocationInWindow(photoAt);
        // scale turns shown photo pixels into saved pixels; for example, 400 / 480 ≈ 0.83 for a
        // 480 px wide photo view, so a point 240 px into the photo lands at 200 in the saved
        // picture.
        float scale = (float) saved.getWidth() / photo.getWidth();
        return saved.getPixel((int) ((at[0] - photoAt[0]) * scale), (int) ((at[1] - photoAt[1]) * scale));
    }

    private ViewGroup shownList() {
        // The scroll view holds one list at a time, either the pack icons or the colour swatches,
        // as its first child.
        return (ViewGroup) menu.getChildAt(0);
    }

    @Test
    public void opensWithThePhotoAndTheSixPackIcons() throws Exception {
        open();
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The 400 x 300 photo is scaled to the 480 px width, and 300 × 480 / 400 gives the 360 px
        // height.
        assertEquals(480, shown.getWidth());
        assertEquals(360, shown.getHeight());
        assertEquals(480, photo.getWidth());
        assertEquals(360, photo.getHeight());

        assertEquals(1, menu.getChildCount());
        ViewGroup packs = shownList();
        assertEquals(6, packs.getChildCount());
        int i = 0;
        Bitmap screen = settle();
        // Icons follow the iteration order of menuImageList, each using its key as view id and an
        // SVG picture as its drawable.
        for (int key : GlobalVar.menuImageList.keySet()) {
            View icon = packs.getChildAt(i++);
            assertEquals(key, icon.getId());
            assertTrue(((ImageView) icon).getDrawable() instanceof PictureDrawable);
        }
        View first = packs.getChildAt(0);
        assertEquals(0xFF7000, pixel(screen, first, first.getWidth() / 2f, first.getHeight() - 20 - 24));
        assertEquals(View.GONE, editor.findViewById(R.id.okcolour).getVisibility());
    }

    @Test
    public void opensOnABitmapHandedInTheIntent() {
        // A 100 x 50 bitmap handed in under the "data" extra is shown scaled to 480 x 240, keeping
        // its 2:1 shape.
        Bitmap handed = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        handed.eraseColor(Color.BLUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_view_image.class);
        intent.putExtra("data", handed);
        ActivityController<activity_view_image> controller = Robolectric.buildActivity(activity_view_image.class, intent).setup();
        editor = controller.get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.capturedImage)).getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        assertEquals(240, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(240, 120));

        // back in front after another app, e.g. after sharing, it still shows the picture
        controller.pause().stop().restart().start().resume();
        shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.capturedImage)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(240, 120));
    }

    @Test
    public void packIconOpensItsStickerPanelAndBackClosesIt() throws Exception {
        open();
        View back = editor.findViewById(R.id.back_view_image);
        View panel = editor.findViewById(R.id.hidden_giddy_panel);
        // Pack icons use a drawable id of the pack as their view id, so the icon is found through
        // that id.
        View icon = editor.findViewById(R.drawable.giddyologyplus_01);
        tap(R.drawable.giddyologyplus_01);

        assertEquals(View.VISIBLE, panel.getVisibility());
        // Opening a pack fills the grid with its stickers (54 here and 25 for moustaches) and
        // tints the back control 0xE53935 and the open pack's icon 0xFF7D00. The app title and
        // share button hide while the pack title shows.
        assertEquals(54, grid().getAdapter().getCount());
        assertEquals(0xE53935, pixel(settle(), back, back.getWidth() / 2f, back.getHeight() / 2f - 14));
        assertEquals(0xFF7D00, pixel(settle(), icon, icon.getWidth() / 2f, icon.getHeight() - 5));
        assertEquals(View.GONE, editor.findViewById(R.id.obdaren_title).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.ic_share).getVisibility());
        TextView title = editor.findViewById(R.id.giddypack_title);
        assertTrue(title.isShown());
        assertEquals("Giddyology+", title.getText().toString());

        // each cell shows the placeholder, then its sticker once drawn in the background
        ImageView cell = (ImageView) grid().getChildAt(3);
        assertEquals(R.drawable.giddyologyplus_04, cell.getId());
        // The cell is polled until the centre of its bitmap turns the sticker's orange, which
        // shows that the background drawing has landed.
        TestSupport.waitFor(() -> {
            Bitmap b = ((BitmapDrawable) cell.getDrawable()).getBitmap();
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == 0xFFFF7000;
        });

        // cells scrolled away and back before their stickers are drawn keep the sticker of their own place
        GiddyImageAdaptor stickers = (GiddyImageAdaptor) grid().getAdapter();
        // A task waiting on the latch is queued on AsyncTask's serial executor, so AsyncTask work
        // queued after it cannot run while the grid is scrolled down and back up, and recycled
        // cells are rebound before any sticker arrives.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        TestSupport.drag(editor, grid(), 20, grid().getHeight() - 10, 0, -180, 9);
        TestSupport.drag(editor, grid(), 20, 10, 0, 180, 9);
        // Releasing the latch and draining lets all held drawing finish at once. Each visible cell
        // must then hold the same bitmap object that a fresh getView gives for its position, so no
        // late result has landed on a cell now showing another position.
        hold.countDown();
        TestSupport.drain();
        for (int i = 0; i < grid().getChildCount(); i++) {
            ImageView own = (ImageView) stickers.getView(grid().getFirstVisiblePosition() + i, null, grid());
            assertSame(((BitmapDrawable) own.getDrawable()).getBitmap(),
                    ((BitmapDrawable) ((ImageView) grid().getChildAt(i)).getDrawable()).getBitmap());
        }

        tap(R.drawable.moustaches_01);
        assertEquals(25, grid().getAdapter().getCount());
        assertEquals(R.drawable.moustaches_01, grid().getChildAt(0).getId());
        // Switching packs moves the highlight off the first pack's icon.
        assertNotEquals(0xFF7D00, pixel(settle(), icon, icon.getWidth() / 2f, icon.getHeight() - 5));

        tap(R.id.back_view_image);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(editor.findViewById(R.id.obdaren_title).isShown());
        assertTrue(editor.findViewById(R.id.ic_share).isShown());
        assertFalse(title.isShown());
        // Back closes only the panel, returns the back control to 0x607D8B and leaves the editor
        // open.
        assertEquals(0x607D8B, pixel(settle(), back, back.getWidth() / 2f, back.getHeight() / 2f - 14));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void packTitlesLinkEmojiOneAndSpellSayIt() throws Exception {
        open();
        TextView title = editor.findViewById(R.id.giddypack_title);
        tap(R.drawable.emoji_06);
        assertEquals("Emoji One", title.getText().toString());
        // The Emoji One title carries a link span to its site, while the Say it title is plain
        // text and not clickable.
        URLSpan[] links = ((Spanned) title.getText()).getSpans(0, title.length(), URLSpan.class);
        assertEquals("http://emojione.com", links[0].getURL());

        tap(R.drawable.sayit_31);
        assertEquals("Say it", title.getText().toString());
        assertFalse(title.isClickable());
    }

    @Test
    public void gridCellAddsASelectedStickerAtThePhotoCentreAndShowsTheColours() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);

        // The new sticker is the only entry in mImages. It is 300 x 300, has its top-left corner
        // at the photo's centre, and is drawn with a 0xD32F2F mark near its top-left while
        // selected.
        assertEquals(1, layout.mImages.size());
        assertSame(sticker, layout.mImages.get(0));
        assertEquals(R.drawable.giddyologyplus_01, sticker.getResourceId());
        assertEquals(300, sticker.getWidth());
        assertEquals(300, sticker.getHeight());
        assertEquals(photo.getLeft() + photo.getWidth() / 2, sticker.getX(), 0);
        assertEquals(photo.getTop() + photo.getHeight() / 2, sticker.getY(), 0);
        assertEquals(View.GONE, editor.findViewById(R.id.hidden_giddy_panel).getVisibility());
        Bitmap screen = settle();
        assertEquals(0xFF7000, pixel(screen, sticker, 150, 150));
        assertEquals(0xD32F2F, pixel(screen, sticker, 35, 12));

        // A pack sticker swaps the pack icons for five colour swatches and shows the OK button.
        assertEquals(5, shownList().getChildCount());
        assertTrue(editor.findViewById(R.id.okcolour).isShown());
    }

    @Test
    public void swatchRecoloursTheSelectedStickerAndOkBringsThePacksBack() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        // The first swatch recolours the sticker's orange to 0x8ED80F, and getCurrentColour
        // reports the new value.
        shownList().getChildAt(0).performClick();
        assertEquals(0x8ED80F, pixel(settle(), sticker, 150, 150));
        assertEquals(0x8ED80F, sticker.getCurrentColour());

        // OK clears the selection, removes the selected-state mark and restores the six pack
        // icons; the new colour stays.
        tap(R.id.okcolour);
        assertNull(layout.getSelectedImage());
        assertEquals(6, shownList().getChildCount());
        assertFalse(editor.findViewById(R.id.okcolour).isShown());
        Bitmap screen = settle();
        assertNotEquals(0xD32F2F, pixel(screen, sticker, 35, 12));
        assertEquals(0x8ED80F, pixel(screen, sticker, 150, 150));

        // a Say it sticker has no pack colour: the packs stay and it keeps its own colour
        CustomGiddyImageViewSVG sayit = addSticker(R.drawable.sayit_31);
        // Adding a Say it sticker leaves the six pack icons in place and the OK button hidden, and
        // the sticker is drawn in its own black.
        assertEquals(6, shownList().getChildCount());
        assertFalse(editor.findViewById(R.id.okcolour).isShown());
        assertEquals(0x000000, pixel(settle(), sayit, 150, 150));
    }

    @Test
    public void stickerMovesTurnsScalesStraightensAndCloses() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.moustaches_01);
        float x = sticker.getX();
        float y = sticker.getY();
        // A drag that starts at the sticker's centre moves it by exactly the drag.
        TestSupport.drag(editor, sticker, 150, 150, -100, -60, 5);
        assertEquals(x - 100, sticker.getX(), 0);
        assertEquals(y - 60, sticker.getY(), 0);

        // the bottom-right control, pulled out along the diagonal, scales it
        TestSupport.drag(editor, sticker, 280, 280, 50, 50, 5);
        settle();
        // A pull on the bottom-right control straight along the diagonal grows the sticker from
        // 300 to 400 px without turning it.
        assertEquals(400, sticker.getWidth(), 1);
        assertEquals(400, sticker.getHeight(), 1);
        assertEquals(0, sticker.getRotation(), 0.5);
        // and swung round the centre, turns it
        TestSupport.drag(editor, sticker, 380, 380, -360, 0, 20);
        settle();
        // On the 400 px sticker the control sits at 380,380, which is 45 degrees from the centre
        // at 200,200; dragging it 360 px left brings it to 135 degrees, a quarter turn.
        assertEquals(90, sticker.getRotation(), 1);

        // the top-right control stands it upright again, the top-left one removes it
        float[] align = TestSupport.inWindow(sticker, sticker.getWidth() - 10, 10);
        // The top-right control acts on a bare down/up pair, with no movement in between.
        TestSupport.touch(editor, MotionEvent.ACTION_DOWN, align[0], align[1]);
        settle();
        TestSupport.touch(editor, MotionEvent.ACTION_UP, align[0], align[1]);
        assertEquals(0, sticker.getRotation(), 0.5);

        // A zero-length drag on the top-left control removes the sticker from both the layout and
        // mImages, and the pack list comes back.
        TestSupport.drag(editor, sticker, 10, 10, 0, 0, 1);
        assertNull(sticker.getParent());
        assertTrue(layout.mImages.isEmpty());
        assertEquals(6, shownList().getChildCount());
    }

    @Test
    public void stickerControlsAnswerOnlyInTheirCornersAndItsWidthStaysBetween200And800() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        float x = sticker.getX();
        float y = sticker.getY();
        // just beside the close control and just above the rotate/scale control, a touch moves it
        TestSupport.drag(editor, sticker, 75, 10, -150, 0, 1);
        TestSupport.drag(editor, sticker, 280, 225, 0, -150, 1);
        settle();
        assertSame(layout, sticker.getParent());
        // Both drags moved the sticker a full 150 px, so neither touch hit a control, and the
        // width stays 300.
        assertEquals(x - 150, sticker.getX(), 0);
        assertEquals(y - 150, sticker.getY(), 0);
        assertEquals(300, sticker.getWidth());

        // Each row pulls the bottom-right control from (a, a) by (d, d) and gives the expected
        // layout width. From 280, a pull of -55 leaves 300 because the result would pass the 200
        // floor, while -45 gives 210. On that 210 sticker, a pull of 300 from 190 leaves 210,
        // while 290 grows it to 790, just under the 800 cap.
        int[][] pulls = {{280, -55, 300}, {280, -45, 210}, {190, 300, 210}, {190, 290, 790}};
        for (int[] pull : pulls) {
            TestSupport.drag(editor, sticker, pull[0], pull[0], pull[1], pull[1], 1);
            settle();
            assertEquals(pull[2], sticker.getLayoutParams().width, 2);
        }
    }

    @Test
    public void touchingThePhotoDeselectsAndDrawsTheLineThatFollowsTheFinger() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        // A touch on the photo away from the sticker starts the finger line; its colour 0x253646
        // is sampled while the finger is still down, and it must be gone after the lift, along
        // with the selection frame.
        float[] at = TestSupport.inWindow(photo, 40, 40);
        TestSupport.touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        TestSupport.touch(editor, MotionEvent.ACTION_MOVE, at[0] - 60, at[1]);
        Bitmap screen = settle();
        assertEquals(0x253646, pixel(screen, photo, photo.getWidth() - 60 + 1, 20));
        TestSupport.touch(editor, MotionEvent.ACTION_UP, at[0] - 60, at[1]);

        assertNull(layout.getSelectedImage());
        assertEquals(6, shownList().getChildCount());
        screen = settle();
        assertNotEquals(0x253646, pixel(screen, photo, photo.getWidth() - 60 + 1, 20));
        assertNotEquals(0xD32F2F, pixel(screen, sticker, 35, 12));
    }

    @Test
    public void shareSavesThePhotoWithItsStickersAndSharesThatFileAgainUntilAnEdit() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        shownList().getChildAt(1).performClick();
        // The second swatch is chosen before sharing, so the saved sticker must be near 0x08D2EE,
        // while the photo at 20,20 keeps the test image's red corner.
        tap(R.id.ic_share);

        Intent send = shared();
        File saved = file(send);
        // Saves go to Pictures/Obdaren with a GIDDYD_ timestamp name, at the photo's stored 400 x
        // 300 size rather than its shown size.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Obdaren"),
                saved.getParentFile());
        assertTrue(saved.getName().matches("GIDDYD_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("image/*", send.getType());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(400, picture.getWidth());
        assertEquals(300, picture.getHeight());
        assertTrue(near(0x08D2EE, savedPixel(picture, sticker, 150, 150)));
        assertTrue(near(Color.RED, picture.getPixel(20, 20)));

        // no edit since: the same file is shared as it is
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(1);
        }
        tap(R.id.ic_share);
        assertEquals(saved, file(shared()));
        // The file, overwritten with a single byte, is shared untouched, which shows that no new
        // save ran.
        assertEquals(1, saved.length());

        // a save that fails shares nothing and keeps the edit for the next save
        TestSupport.drag(editor, sticker, 150, 150, -60, 0, 4);
        // Moving the sticker counts as an edit, and deleting giddy.jpg makes the next save fail,
        // so nothing is shared and getImageEdited stays true.
        new File(editor.getFilesDir(), "giddy.jpg").delete();
        tap(R.id.ic_share);
        TestSupport.drain();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(photo.getImageEdited());
    }

    @Test
    public void aStickerPastTheCanvasWidthKeepsItsShapeWhenScaledAndIsSavedAsShown() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        TestSupport.drag(editor, sticker, 150, 150, -sticker.getX(), -sticker.getY(), 5);
        // pulled out past the canvas's width, it is cut to that width and stands taller than wide
        TestSupport.drag(editor, sticker, 280, 280, 130, 130, 5);
        settle();
        // The width is cut at the canvas's width while the height keeps growing, so the sticker
        // ends up more than 1.1 times taller than wide; a later shrink keeps that ratio within
        // 0.05.
        assertEquals(layout.getWidth(), sticker.getWidth());
        float tall = (float) sticker.getHeight() / sticker.getWidth();
        assertTrue(tall > 1.1f);
        TestSupport.drag(editor, sticker, sticker.getWidth() - 20, sticker.getHeight() - 20, -20, -20, 4);
        settle();
        assertTrue(sticker.getWidth() < layout.getWidth());
        assertEquals(tall, (float) sticker.getHeight() / sticker.getWidth(), 0.05);

        Bitmap screen = settle();
        // near the bottom of the sticker's circle, which sits in the middle of its frame
        float low = 70 + sticker.getGiddyHeight() / 2f + 0.4f * sticker.getGiddyWidth();
        // The same low point must be orange on screen and in the saved picture, so the save draws
        // the stretched shape as it is shown.
        assertEquals(0xFF7000, pixel(screen, sticker, sticker.getWidth() / 2f, low));
        tap(R.id.ic_share);
        Bitmap picture = BitmapFactory.decodeFile(file(shared()).getPath());
        assertTrue(near(0xFF7000, savedPixel(picture, sticker, sticker.getWidth() / 2f, low)));
    }

    @Test
    public void saveDrawsAMovedScaledAndTurnedStickerWhereItStands() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.moustaches_01);
        // The moustache is moved towards the top-left and scaled up, then given a quarter turn by
        // a leftward drag along its bottom.
        TestSupport.drag(editor, sticker, 150, 150, -150, -120, 5);
        TestSupport.drag(editor, sticker, 280, 280, 30, 30, 5);
        settle();
        TestSupport.drag(editor, sticker, sticker.getWidth() - 20, sticker.getHeight() - 20, -(sticker.getWidth() - 40), 0, 20);
        settle();
        assertEquals(90, sticker.getRotation(), 1);
        tap(R.id.ic_share);

        Bitmap picture = BitmapFactory.decodeFile(file(shared()).getPath());
        float middle = sticker.getWidth() / 2f;
        float reach = 0.35f * sticker.getGiddyWidth();
        // the moustache, wide in its own frame, stands upright on the photo
        assertTrue(near(0xFF7000, savedPixel(picture, sticker, middle, middle)));
        // Along the sticker's own horizontal axis it is orange at the centre and 0.35 of its drawn
        // width to either side, but not that far along the other axis.
        assertTrue(near(0xFF7000, savedPixel(picture, sticker, middle - reach, middle)));
        assertTrue(near(0xFF7000, savedPixel(picture, sticker, middle + reach, middle)));
        assertFalse(near(0xFF7000, savedPixel(picture, sticker, middle, middle - reach)));
    }

    @Test
    public void overwriteQuestionSavesOverTheFileOrStartsANewOne() throws Exception {
        open();
        CustomGiddyImageViewSVG sticker = addSticker(R.drawable.giddyologyplus_01);
        tap(R.id.ic_share);
        File first = file(shared());
        byte[] before = Files.readAllBytes(first.toPath());

        TestSupport.drag(editor, sticker, 150, 150, -120, 0, 4);
        // confirmOverwrite is called directly after an edit; its positive button saves over the
        // first file and changes its bytes.
        editor.confirmOverwrite();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.overwriteimage), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(first, file(shared()));
        assertFalse(Arrays.equals(before, Files.readAllBytes(first.toPath())));

        // File names are stamped to the second, so waiting over a second gives the next file a
        // different name.
        Thread.sleep(1100);
        TestSupport.drag(editor, sticker, 150, 150, 60, 0, 4);
        editor.confirmOverwrite();
        // The negative button saves to a new file and leaves the first one in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        File second = file(shared());
        assertNotEquals(first, second);
        assertTrue(first.exists());
        assertTrue(second.getName().startsWith("GIDDYD_"));
    }

    @Test
    public void backAsksBeforeStartingOver() throws Exception {
        open();
        // Back asks whether to start over; the negative answer keeps the editor open, and the
        // positive one finishes it.
        editor.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.startover), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(editor.isFinishing());

        // With no panel open, the on-screen back control asks the same question.
        tap(R.id.back_view_image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
    }
}
