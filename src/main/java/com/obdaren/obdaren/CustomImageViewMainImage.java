/*
 * Main image view that, on every draw while a CustomRelativeLayout is attached and aligning has
 * not been stopped, asks that layout to align its four side panels. It also draws a vertical line
 * that tracks horizontal drags: touch down clears the parent's selection and puts the line at the
 * right edge, each move shifts it by the finger's x delta, and touch up hides it. imageEdited is
 * only stored and reported back to callers.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomImageViewMainImage extends ImageView {

    private ImageView cropImage;
    /**
     * Must be assigned by the caller; while null, onDraw skips panel alignment.
     */
    public CustomRelativeLayout mainImageLayout;
    private Bitmap dot;
    private float lastTouchPointX;
    private Paint outsidePaint = new Paint();

    private boolean stopAligning = false;

    private boolean imageEdited = false;

    /**
     * Line x in view coordinates; any value of -1 or less hides the line.
     */
    private float currentLinePosition = -1;

    public CustomImageViewMainImage(Context context) {
        super(context);
    }

    public CustomImageViewMainImage(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    public CustomImageViewMainImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStopAligning(boolean flag) {
        stopAligning = flag;
    }

    public void setImageEdited(boolean flag) {
        imageEdited = flag;
    }

    public boolean getImageEdited() {
        return imageEdited;
    }

    /**
     * Also builds the green dot bitmap through setUpCircle.
     */
    public void setCropImage(ImageView crop) {
        cropImage = crop;
        outsidePaint.setARGB(125, 50, 50, 50);
        setUpCircle();
    }

    /**
     * 50x50 bitmap with a filled green circle of radius 20 centred at (25, 25).
     */
    private void setUpCircle() {
        dot = Bitmap.createBitmap(50  , 50, Bitmap.Config.ARGB_8888);
        Canvas grid = new Canvas(dot);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);

        grid.drawCircle(25, 25, 20, paint);

    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The four align calls run on every redraw, including each touch event's invalidate, until
        // setStopAligning(true) is called.
        if (mainImageLayout != null && !stopAligning) {

            mainImageLayout.alignLeftPanel();
            mainImageLayout.alignRightPanel();
            mainImageLayout.alignTopPanel();
            mainImageLayout.alignBottomPanel();
        }

        // Vertical line that follows a horizontal drag, hidden while negative
        if (currentLinePosition > -1) {
            Paint p = new Paint();
            p.setARGB(255, 37, 54, 70);
            p.setStrokeWidth(4);
            p.setStyle(Paint.Style.STROKE);
            // Spans the full view height from currentLinePosition to one pixel right of it.
            canvas.drawLine(currentLinePosition, 0, 1 + currentLinePosition, this.getHeight(), p);
        }

    }

    private void drawOutsideFallback(Canvas canvas) {
        if (cropImage != null) {
            canvas.drawBitmap(dot, cropImage.getX(), cropImage.getY() , null);
            canvas.drawBitmap(dot, cropImage.getX() + cropImage.getWidth(), cropImage.getY() + cropImage.getHeight() , null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                lastTouchPointX = event.getX();
                // The line starts at the right edge; e.g. in a 600 px wide view, a drag 50 px to
                // the left puts it at 550.
                currentLinePosition = this.getWidth();

                ((CustomRelativeLayout)this.getParent()).removeAllSelected();

                break;
            }
            case MotionEvent.ACTION_UP: {
                currentLinePosition = -1;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // View-relative x is safe here because this view does not move during the drag.
                float dx = event.getX() - lastTouchPointX;
                currentLinePosition = currentLinePosition + dx;

                lastTouchPointX = event.getX();

            }
        }

        // Redraws on every event so the line follows the finger and disappears on release.
        invalidate();

        return true;

    }
}
