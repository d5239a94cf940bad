/*
 * Checks three separate parts: the info activity's texts and links, the progress activity's
 * reaction to an outside touch, and the SQLite schema from dbImageHelper, with a parent and a
 * child image joined back together. Links are followed through Robolectric, which records the
 * started intent instead of leaving the app.
 */
package com.obdaren.obdaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The info screen, the progress screen and the image database.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoProgressDatabaseTest {

    /**
     * Clicks the only link in a text view and returns the URI of the view intent it starts,
     * failing if the text is not link-clickable or holds anything other than one link.
     */
    private static String openLink(activity_info info, int id) {
        TextView text = info.findViewById(id);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent opened = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void infoShowsTheVersionTextsAndClickableLinks() {
        activity_info info = Robolectric.buildActivity(activity_info.class).setup().get();

        assertEquals("v1.0.1", ((TextView) info.findViewById(R.id.text_version)).getText().toString());
        assertEquals(info.getString(R.string.info_title) + "\n", ((TextView) info.findViewById(R.id.text_info)).getText().toString());
        assertEquals(info.getString(R.string.info_feedback_email), ((TextView) info.findViewById(R.id.text_feedback_email)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.text_moreinfo)).getText().toString()
                .endsWith("\u00A9 " + info.getString(R.string.info_copyright)));
        // Each link is checked by where its click leads, not by the text shown.
        assertEquals("http://instagram.com/explore/tags/giddyfingersapp", openLink(info, R.id.text_showcase));
        assertEquals("http://app.example", openLink(info, R.id.text_feedback_terms));
    }

    @Test
    public void progressScreenShowsItsBarAndStaysOnATouchOutside() {
        progress_bar progress = Robolectric.buildActivity(progress_bar.class).setup().get();
        assertTrue(progress.findViewById(R.id.progress_bar).isShown());

        long now = SystemClock.uptimeMillis();
        // A touch at negative coordinates, reported as outside the window, must not finish the
        // screen.
        progress.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFalse(progress.isFinishing());
    }

    @Test
    public void databaseCreatesBothTablesAndKeepsAnImageWithItsParent() {
        // Opening a writable database runs the helper's table creation.
        SQLiteDatabase db = new dbImageHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

        Cursor keys = db.rawQuery("PRAGMA foreign_key_list(" + dbImageContract.GiddyImages.TABLE_NAME_GIDDY + ")", null);
        assertTrue(keys.moveToFirst());
        assertEquals(dbImageContract.GiddyImages.TABLE_NAME_GIDDY_PARENT, keys.getString(keys.getColumnIndex("table")));
        assertEquals(dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PID, keys.getString(keys.getColumnIndex("from")));
        assertEquals(dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PARENT_ID, keys.getString(keys.getColumnIndex("to")));

        ContentValues parent = new ContentValues();
        parent.put(dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PARENT_IMAGE, new byte[]{1, 2, 3});
        // insertOrThrow fails the test on any constraint error and returns the new row id, which
        // becomes the child's parent reference.
        long parentId = db.insertOrThrow(dbImageContract.GiddyImages.TABLE_NAME_GIDDY_PARENT, null, parent);
        ContentValues image = new ContentValues();
        image.put(dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_PID, parentId);
        image.put(dbImageContract.GiddyImages.COLUMN_NAME_GIDDY_IMAGE, new byte[]{4, 5});
        db.insertOrThrow(dbImageContract.GiddyImages.TABLE_NAME_GIDDY, null, image);

        // The join spells out the table and column names instead of using the contract constants,
        // so a rename there must be repeated here.
        Cursor rows = db.rawQuery("SELECT i.giddyimage, p.parentimage FROM giddyimages i"
                + " JOIN giddyParentImages p ON i.giddyparentid = p.parentid WHERE p.parentid = ?",
                new String[]{String.valueOf(parentId)});
        assertTrue(rows.moveToFirst());
        assertArrayEquals(new byte[]{4, 5}, rows.getBlob(0));
        assertArrayEquals(new byte[]{1, 2, 3}, rows.getBlob(1));
        // Exactly one image hangs off this parent.
        assertEquals(1, rows.getCount());
    }
}
