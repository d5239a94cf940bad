/*
 * Scroll view over a vertical list of images that turns a sideways swipe on an item into a drag of
 * a new copy of that image placed in the parent CustomRelativeLayout. While mScroll is false it
 * intercepts every touch from its children and scrolls normally; when a horizontal move from the
 * down point passes the threshold, it builds the copy and later moves go to it. Up or cancel
 * resets the drag state. It expects its first child to be a LinearLayout of CustomGiddyImageView
 * items and its parent to be a CustomRelativeLayout.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private boolean mScroll = false;
    /**
     * Pixels of horizontal travel from the down point, measured on X only, before a drag starts.
     */
    private final static int threshold = 75;
    private Point initial = new Point();
    private CustomGiddyImageView dragging;
    private CustomRelativeLayout rl = null;
    private LinearLayout ll = null;

    public CustomScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While no drag is active, every touch is taken from the children, so this view's
        // onTouchEvent sees the whole gesture.
        if (mScroll)
            return false;
        else
            return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventConsumed = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(ll == null)
                {
                    // Cached on first touch; the casts require child 0 to be a LinearLayout and
                    // each of its children a CustomGiddyImageView.
                    ll = (LinearLayout)this.getChildAt(0);
                }

                initial = new Point();
                initial.x = (int)ev.getX();
                initial.y = (int)ev.getY();

                // we want to find the current view being dragged
                for(int i = 0; i < ll.getChildCount(); i ++)
                {
                    View v = ll.getChildAt(i);

                    // Touch y is in view coordinates, so child bounds are shifted by the scroll
                    // offset: scrolled 300 with a child at 400 to 550 in content, the child spans
                    // 100 to 250 and a touch at 200 matches. The comparisons are strict, and if no
                    // child matches, dragging keeps its previous value.
                    if(initial.y < (v.getBottom() - getScrollY()) && initial.y > v.getTop() - getScrollY())
                    {
                        // y is within dragging location!
                        dragging = (CustomGiddyImageView)v;
                    }
                }

                // Let the scroll view handle the touch as well
                super.onTouchEvent(ev);
                eventConsumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScroll) {
                    dragging.onTouchEvent(ev);
                    eventConsumed = true;
                } else {
                    // Only horizontal distance counts, so vertical drags keep scrolling through
                    // super.
                    float scrollDiff = Math.abs(ev.getX() - initial.x);

                    // A horizontal move past the threshold drags a copy of the touched image out
                    if(scrollDiff > threshold && dragging != null) {
                        mScroll = true;

                        rl = (CustomRelativeLayout) this.getParent();

                        // The list item stays in place; a new view takes its drawable, mainImage
                        // and debugText.
                        CustomGiddyImageView draggedImage = new CustomGiddyImageView(this.getContext(), true);
                        draggedImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        draggedImage.setImageDrawable(dragging.getDrawable());
                        draggedImage.mainImage = dragging.mainImage;
                        draggedImage.debugText = dragging.debugText;

                        rl.removeAllSelected();
                        rl.addView(draggedImage);

                        // From here on, moves and the final up go to the copy instead of the list
                        // item.
                        dragging = draggedImage;

                        rl.requestLayout();

                        eventConsumed = true;
                    } else {
                        super.onTouchEvent(ev);
                        eventConsumed = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up or cancel first passes the event to whatever view is dragging, then resets so
                // the next down starts fresh; eventConsumed stays false for these.
                if(dragging != null) {
                    dragging.onTouchEvent(ev);
                }

                mScroll = false;
                dragging = null;
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // Sets mScroll so interception stops and moves take the drag branch, without
                // creating a drag view.
                mScroll = true;
                eventConsumed = true;
                break;
        }

        return eventConsumed;
    }
}
