/*
 * Relative layout that tracks its CustomGiddyImageViewSVG children, one selected image and a main
 * image, and can add four solid-coloured SurfaceView panels around that main image. Image views
 * added through addView(View) are recorded in mImages, which onLayout walks after the normal
 * layout pass and removeAllSelected walks to clear selection. A touch down on the layout itself
 * clears every selection. Panel calls have an order: createXPanel adds or raises a panel, then
 * alignXPanel sizes it from the gap between this layout and mainImage, so setMainImage and the
 * matching create call must come first.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CustomRelativeLayout extends RelativeLayout {
    private SurfaceView surfaceViewLeft;
    private SurfaceView surfaceViewRight;
    private SurfaceView surfaceViewTop;
    private SurfaceView surfaceViewBottom;
    /**
     * Filled by addView(View) and trimmed by removeView; onLayout and removeAllSelected iterate it
     * in add order.
     */
    public ArrayList<CustomGiddyImageViewSVG> mImages;
    private CustomGiddyImageViewSVG selected;
    private CustomImageViewMainImage mainImage;


    public CustomRelativeLayout(Context context) {
        super(context);
        init();
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mImages = new ArrayList<CustomGiddyImageViewSVG>();
        selected = null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Each tracked image gets reLayout after the superclass has positioned children, on every
        // layout pass whether or not changed is true.
        for (int i = 0; i < mImages.size(); i++) {
            mImages.get(i).reLayout();
        }
    }

    @Override
    public void addView(View v) {
        super.addView(v);

        // Only this one-argument overload records images; views added through other addView
        // overloads reach RelativeLayout without entering mImages.
        if(v instanceof CustomGiddyImageViewSVG) {
            mImages.add((CustomGiddyImageViewSVG) v);
        }
    }


    @Override
    public void removeView(View v) {
        super.removeView(v);
        // remove(Object) drops the first match and does nothing for a view that was never tracked,
        // such as a panel SurfaceView.
        mImages.remove(v);
    }

    public CustomGiddyImageViewSVG getSelectedImage()
    {
        return selected;
    }

    public void setSelected(CustomGiddyImageViewSVG image)
    {
        selected = image;
    }

    public void setMainImageEdited(boolean value)
    {
        // Before setMainImage has been called this does nothing.
        if(mainImage != null) {
            mainImage.setImageEdited(value);
        }
    }

    public void setMainImage(CustomImageViewMainImage value)
    {
        mainImage = value;
    }

    public void removeAllSelected()
    {
        // Every tracked image drops its selection, not only the one held in selected, and then the
        // stored reference is cleared.
        for(CustomGiddyImageViewSVG v : mImages)
        {
            v.removeSelected();
        }

        selected = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // deselect
                removeAllSelected();
                break;
        }

        // Returning true for every action keeps the rest of the gesture coming to this view after
        // ACTION_DOWN; only the down changes state.
        return true;
    }

    private SurfaceView createSurfaceView()
    {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.setBackgroundColor(Color.parseColor("#253646"));

        // Goes through this class's addView(View); a SurfaceView is not an image, so mImages is
        // unchanged, and the panel keeps default layout params until an align call replaces them.
        addView(surfaceView);

        return surfaceView;
    }

    public void createLeftPanel()
    {
        // The first call creates the panel; later calls only raise it above siblings added since.
        if(surfaceViewLeft == null)
        {
            surfaceViewLeft = createSurfaceView();
        }
        else
        {
            surfaceViewLeft.bringToFront();
        }
    }

    public void createRightPanel()
    {
        if(surfaceViewRight == null)
        {
            surfaceViewRight = createSurfaceView();
        }
        else
        {
            surfaceViewRight.bringToFront();
        }
    }

    public void createTopPanel()
    {
        if(surfaceViewTop == null)
        {
            surfaceViewTop = createSurfaceView();
        }
        else
        {
            surfaceViewTop.bringToFront();
        }
    }

    public void createBottomPanel()
    {
        if(surfaceViewBottom == null)
        {
            surfaceViewBottom = createSurfaceView();
        }
        else
        {
            surfaceViewBottom.bringToFront();
        }
    }

    public void alignLeftPanel()
    {
        // Half the spare width goes to each side, e.g. a 1080-wide layout with a 720-wide main
        // image gives 180-pixel panels of full height. mainImage and surfaceViewLeft must both be
        // set, and sizes are only meaningful after both views have been laid out.
        int width = (getWidth() - mainImage.getWidth()) / 2;

        LayoutParams params = new LayoutParams(width, getHeight());
        params.addRule(ALIGN_PARENT_LEFT);
        surfaceViewLeft.setLayoutParams(params);
    }

    public void alignRightPanel()
    {
        int width = (getWidth() - mainImage.getWidth()) / 2;

        LayoutParams params = new LayoutParams(width, getHeight());
        params.addRule(ALIGN_PARENT_RIGHT);
        surfaceViewRight.setLayoutParams(params);
    }

    public void alignTopPanel()
    {
        // Same split vertically, e.g. height 1920 with a 1080-high main image gives 420-pixel
        // strips; they span the full width, so they share the corners with the side panels.
        int height = (getHeight() - mainImage.getHeight()) / 2;

        LayoutParams params = new LayoutParams(getWidth(), height);
        params.addRule(ALIGN_PARENT_TOP);
        surfaceViewTop.setLayoutParams(params);
    }

    public void alignBottomPanel()
    {
        int height = (getHeight() - mainImage.getHeight()) / 2;

        LayoutParams params = new LayoutParams(getWidth(), height);
        params.addRule(ALIGN_PARENT_BOTTOM);
        surfaceViewBottom.setLayoutParams(params);
    }

    public void bringSidesToFront()
    {
        // Raises all four panels above every other child, with top raised last; all four must
        // already exist.
        surfaceViewBottom.bringToFront();
        surfaceViewLeft.bringToFront();
        surfaceViewRight.bringToFront();
        surfaceViewTop.bringToFront();
    }
}
