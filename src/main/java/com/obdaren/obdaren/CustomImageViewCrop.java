/*
 * Draggable, resizable crop box that sits over a CustomImageViewCropMain and draws only a white
 * outline, plus a handle bitmap at each corner while the aspect ratio is locked. On ACTION_DOWN a
 * touch in a corner zone selects that corner for resizing, and any other touch selects moving.
 * ACTION_MOVE then shifts the view by the raw screen delta, clamped to the main image and the
 * parent RelativeLayout, or hands the delta to growBy. Position is held in coords and applied by
 * reLayout, and size goes through the layout params. Every touch sets the main image's
 * cropPositionSet and redraws it, so its shading follows the box.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomImageViewCrop extends ImageView {

    /**
     * Image being cropped; its x, y, width and height bound every move and resize, and its
     * orientation picks how initialAspectRatio is formed.
     */
    private CustomImageViewCropMain mainImage;
    /**
     * Target top-left position that reLayout applies; seeded on a move gesture, shifted by growBy
     * for top or left corners, and set from outside through setXY.
     */
    private Point coords = new Point();
    /**
     * Previous touch in raw screen coordinates, because the view moves under the finger and
     * view-relative coordinates would shift with every setX/setY.
     */
    private float mLastTouchPointX;
    private float mLastTouchPointY;
    /**
     * When true, corner handles are drawn and corner drags resize; when false, a drag that starts
     * in a corner does nothing.
     */
    private boolean maintainAspectRatio = true;
    /**
     * Corner a resize drag started from; growBy uses it to decide which edges move.
     */
    private enum touchPoint{TOPLEFT, BOTTOMLEFT, TOPRIGHT, BOTTOMRIGHT};
    private int mPadding = 70;
    private boolean mSelectedToRotateScale;
    private Bitmap rotateScaleBitmap = null;
    /**
     * Set only when ACTION_DOWN lands in a corner zone, so after a move gesture it still holds the
     * last corner used.
     */
    private touchPoint selectedTouchPoint;
    private final Paint outlinePaint = new Paint();
    private boolean mSelectedToMove = false;


    public TextView debugText;
    /**
     * Recomputed on each ACTION_DOWN as the box's long side over its short side, or 1 when
     * squareFlag is set; e.g. a 300x200 box over a landscape image gives 1.5.
     */
    private float initialAspectRatio;
    private boolean squareFlag;
    /**
     * Corner handle; half its width becomes GlobalVar.CROP_BOARDER_DISTANCE, the inset between
     * this view's edge and its outline.
     */
    private Bitmap dot;

    /**
     * Read only on the next ACTION_DOWN, so a change does not affect a drag already in progress.
     */
    public void setSquareFlag(boolean flag) {
        squareFlag = flag;
    }

    public CustomImageViewCrop(Context context, CustomImageViewCropMain mainIm) {
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setAdjustViewBounds(true);
        mainImage = mainIm;
        setUp();
    }

    /**
     * Must run before the first draw, since drawBoarder and both image views read dot and the
     * shared border distance it sets.
     */
    private void setUp() {


        outlinePaint.setARGB(255, 255, 255, 255);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(4);
        dot = BitmapFactory.decodeResource(getResources(), R.drawable.crop);

        // Handles are drawn at the view's corners, so this inset puts the outline through their
        // centres; e.g. a 60 px handle gives 30, and a handle drawn at 0,0 is centred on the
        // outline corner at 30,30.
        GlobalVar.CROP_BOARDER_DISTANCE = dot.getWidth() / 2;
    }

    /**
     * The outline is inset by the border distance on every side, so the area it encloses is what
     * CustomImageViewCropMain leaves unshaded.
     */
    private void drawBoarder(Canvas canvas) {

        canvas.drawRect(GlobalVar.CROP_BOARDER_DISTANCE, GlobalVar.CROP_BOARDER_DISTANCE,
                this.getWidth() - GlobalVar.CROP_BOARDER_DISTANCE, this.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE,
                outlinePaint);

        // Handles appear only when the aspect ratio is locked, matching the only case in which a
        // corner drag resizes.
        if (maintainAspectRatio) {
            canvas.drawBitmap(dot, this.getWidth() - dot.getWidth(), this.getHeight() - dot.getHeight(), null);
            canvas.drawBitmap(dot, this.getWidth() - dot.getWidth(), 0, null);
            canvas.drawBitmap(dot, 0, 0, null);
            canvas.drawBitmap(dot, 0, this.getHeight() - dot.getHeight(), null);


        }
    }


    /**
     * super.onDraw is not called, so any drawable set on this ImageView is never painted; the view
     * shows only the outline and handles.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawBoarder(canvas);


    }

    private void drawThirds(Canvas canvas) {
        float xThird = (this.getWidth() - GlobalVar.CROP_BOARDER_DISTANCE * 2) / 3;
        float yThird = (this.getHeight()- GlobalVar.CROP_BOARDER_DISTANCE * 2) / 3;
        canvas.drawLine(this.getLeft() + xThird + GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + GlobalVar.CROP_BOARDER_DISTANCE, this.getLeft() + xThird + GlobalVar.CROP_BOARDER_DISTANCE, this.getBottom() - GlobalVar.CROP_BOARDER_DISTANCE, outlinePaint);
        canvas.drawLine(this.getLeft() + (xThird * 2) + GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + GlobalVar.CROP_BOARDER_DISTANCE, this.getLeft() + (xThird * 2) + GlobalVar.CROP_BOARDER_DISTANCE, this.getBottom() - GlobalVar.CROP_BOARDER_DISTANCE, outlinePaint);
        canvas.drawLine(this.getLeft() + GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + yThird + GlobalVar.CROP_BOARDER_DISTANCE, this.getRight() - GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + yThird + GlobalVar.CROP_BOARDER_DISTANCE, outlinePaint);
        canvas.drawLine(this.getLeft() + GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + (yThird * 2) + GlobalVar.CROP_BOARDER_DISTANCE, this.getRight() - GlobalVar.CROP_BOARDER_DISTANCE, this.getTop() + (yThird * 2) + GlobalVar.CROP_BOARDER_DISTANCE, outlinePaint);

    }


    /**
     * Always returns true, so this view keeps receiving the MOVE and UP events of a gesture it
     * started.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float touchPointX = event.getX();
        float touchPointY = event.getY();

        int[] location = new int[2];


        // Marking the position as set stops CustomImageViewCropMain.onDraw from snapping the box
        // back to its default square.
        if (mainImage != null) {
            this.mainImage.cropPositionSet = true;
        }
        this.getLocationOnScreen(location);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Both flags are cleared first, so a new gesture never continues the mode of the
                // previous one.
                mSelectedToMove = false;
                mSelectedToRotateScale = false;
                if (!squareFlag) {
                    // The ratio's orientation follows the main image: for a portrait image a
                    // 200x300 box gives 300/200 = 1.5, and for a landscape image a 300x200 box
                    // gives the same 1.5.
                    if (mainImage.getHeight() > mainImage.getWidth()) {
                        initialAspectRatio = (float) this.getHeight() / this.getWidth();
                    } else {
                        initialAspectRatio = (float) this.getWidth() / this.getHeight();
                    }
                } else {
                    initialAspectRatio = 1;

                }
                // A touch in the outer fifth of a corner resizes, anywhere else moves
                if (touchPointX >= this.getWidth() - this.getWidth() / 5 && touchPointX < this.getWidth() && touchPointY >= this.getHeight() - this.getHeight() / 5 && touchPointY < this.getHeight()) {
                    // Zone sizes use integer division; for a 503 px wide box getWidth()/5 is 100,
                    // so the right-hand zones start at x = 403. Corners are tested bottom-right,
                    // top-right, bottom-left, top-left.
                    selectedTouchPoint = touchPoint.BOTTOMRIGHT;

                    mSelectedToRotateScale = true;
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                    break;
                } else if (touchPointX >= this.getWidth() - this.getWidth() / 5 && touchPointX < this.getWidth() && touchPointY >= 0 && touchPointY < this.getHeight() / 5) {
                    selectedTouchPoint = touchPoint.TOPRIGHT;
                    mSelectedToRotateScale = true;
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                    break;
                } else if (touchPointX >= 0 && touchPointX < this.getWidth() / 5 && touchPointY >= this.getHeight() - this.getHeight() / 5 && touchPointY < this.getHeight()) {
                    selectedTouchPoint = touchPoint.BOTTOMLEFT;
                    mSelectedToRotateScale = true;
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                    break;
                } else if (touchPointX >= 0 && touchPointX < this.getWidth() / 5 && touchPointY >= 0 && touchPointY < this.getHeight() / 5) {
                    selectedTouchPoint = touchPoint.TOPLEFT;
                    mSelectedToRotateScale = true;
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                    break;
                } else {
                    mSelectedToMove = true;
                    // Seeds coords from the current position, so the first move adds its delta to
                    // where the view already is.
                    coords.x = (int) this.getX();
                    coords.y = (int) this.getY();
                }
                mLastTouchPointX = event.getRawX();
                mLastTouchPointY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                mSelectedToMove = false;
                mSelectedToRotateScale = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mSelectedToMove) {
                    float dx = event.getRawX() - mLastTouchPointX;
                    float dy = event.getRawY() - mLastTouchPointY;
                    // On each axis an out-of-range step is dropped entirely rather than trimmed,
                    // so the box stops where the last accepted step left it. This left bound keeps
                    // the outline, which is inset by the border distance, at or right of the
                    // image's left edge.
                    if (this.getX() + dx < 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getX()) {
                        dx = 0;
                    } else if (this.getX() + this.getWidth() - GlobalVar.CROP_BOARDER_DISTANCE + dx > ((RelativeLayout)this.getParent()).getWidth() - this.mainImage.getX()) {
                        dx = 0;
                    }
                    if (this.getY() + dy < 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getY()) {
                        dy = 0;
                    } else if (this.getY() + this.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE + dy > ((RelativeLayout)this.getParent()).getHeight() - this.mainImage.getY()) {
                        dy = 0;
                    }
                    // The delta is truncated to whole pixels before it is added, so sub-pixel
                    // motion on a single event is lost.
                    coords.x = (int) this.getX() + (int)dx;
                    coords.y = (int) this.getY() + (int)dy;

                    setX(coords.x);
                    setY(coords.y);
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();

                } else if (mSelectedToRotateScale && maintainAspectRatio) {
                    growBy(event.getRawX() - mLastTouchPointX, event.getRawY() - mLastTouchPointY);
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                }

                break;
            }
            default:
                break;
        }
        // The main image is redrawn as well, so its shaded area tracks the new box position and
        // size.
        invalidate();
        this.mainImage.invalidate();

        return true;
    }

    private void scaleImage(double x, double y) {
        double nWidth = getWidth() + (x - mLastTouchPointX);
        double nHeight = getHeight() + (y - mLastTouchPointY);

        getLayoutParams().width = (int) nWidth;
        getLayoutParams().height = (int) nHeight;
        requestLayout();
    }

    /**
     * Redraws at once to show or hide the handles; resizing honours the new value from the next
     * move event.
     */
    public void setMaintainAspectRatio(boolean flag) {
        this.maintainAspectRatio = flag;
        invalidate();
    }

    /**
     * Resizes from selectedTouchPoint by a raw drag delta. Only the final else branch changes the
     * layout; each of the four guard branches before it only alters the local deltas and ends the
     * call with the size and position unchanged.
     */
    void growBy(float deltaWidth, float deltaHeight) {



        if (maintainAspectRatio) {
            // if fixing the width or height, make sure we
            // obey it by adjusting both deltaWidth and deltaHeight
            deltaHeight = deltaWidth * initialAspectRatio;

        }

        float oWidth = getWidth();
        float oHeight = getHeight();
        float oX = getX();
        float oY = getY();
        // Because oWidth equals getWidth(), the left side of this test reduces to getX() +
        // deltaWidth.
        if (getWidth() + deltaWidth - oWidth + oX > ((RelativeLayout)this.getParent()).getWidth() + GlobalVar.CROP_BOARDER_DISTANCE - this.mainImage.getX()) {
            deltaWidth = ((RelativeLayout)this.getParent()).getWidth() - (this.getWidth() + this.getX() - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getX());
            if (maintainAspectRatio) {
                deltaHeight = deltaWidth / initialAspectRatio;
            }
        } else if (getHeight() + deltaHeight - oHeight + oY > ((RelativeLayout)this.getParent()).getHeight() + GlobalVar.CROP_BOARDER_DISTANCE) {
            deltaHeight = ((RelativeLayout)this.getParent()).getHeight() - (this.getHeight() + this.getY() - GlobalVar.CROP_BOARDER_DISTANCE);
            if (maintainAspectRatio) {
                deltaWidth = deltaHeight * initialAspectRatio;
            }
        } else if (getX() + deltaWidth < 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getX() && (selectedTouchPoint == touchPoint.BOTTOMLEFT || selectedTouchPoint == touchPoint.TOPLEFT) ) {
            deltaWidth = 0;
            if (maintainAspectRatio) {
                deltaHeight = deltaWidth / initialAspectRatio;
            }
        } else if (getY() + deltaHeight < 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getY() && (selectedTouchPoint == touchPoint.TOPRIGHT || selectedTouchPoint == touchPoint.TOPLEFT)) {
            deltaHeight = 0;
            if (maintainAspectRatio) {
                deltaWidth = deltaHeight * initialAspectRatio;
            }
        } else {

            float nWidth;
            float nHeight;
            boolean canContinue;

            // Right-hand corners grow with a positive delta, while left-hand corners subtract it,
            // because dragging left enlarges the box; e.g. a top-left drag of -20 on a 300 px box
            // gives nWidth 320.
            if (selectedTouchPoint == touchPoint.BOTTOMRIGHT || selectedTouchPoint == touchPoint.TOPRIGHT) {
                nWidth = getWidth() + deltaWidth;
                // For non-square crops the height follows the main image's proportions, border
                // included, instead of deltaHeight; e.g. image 400x300, border 30, nWidth 230
                // gives scale 230/460 = 0.5 and nHeight 360 * 0.5 = 180.
                if (initialAspectRatio != 1) {
                    float scale = nWidth / (mainImage.getWidth() + GlobalVar.CROP_BOARDER_DISTANCE * 2);
                    nHeight = (mainImage.getHeight() + GlobalVar.CROP_BOARDER_DISTANCE * 2) * scale;
                } else {
                    nHeight = getHeight() + deltaHeight;
                }

                // The new right edge must stay left of the image's right edge plus the border
                // distance, which is where the outline meets the image edge.
                if (this.getX() + nWidth < this.mainImage.getX() + mainImage.getWidth() + GlobalVar.CROP_BOARDER_DISTANCE) {
                    canContinue = true;
                } else {
                    canContinue = false;
                }
                if (canContinue && selectedTouchPoint == touchPoint.BOTTOMRIGHT) {
                    if (this.getY() + nHeight < this.mainImage.getY() + mainImage.getHeight() + GlobalVar.CROP_BOARDER_DISTANCE) {
                        canContinue = true;
                    } else {
                        canContinue = false;
                    }
                }
                if (canContinue && selectedTouchPoint == touchPoint.TOPRIGHT) {
                    // The top-right corner keeps the bottom edge fixed, so the new top is the
                    // current bottom minus nHeight, and it must stay below the image's top minus
                    // the border.
                    if (this.getY() + getHeight() - nHeight > 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getY()) {
                        canContinue = true;
                    } else {
                        canContinue = false;
                    }
                }

            } else {
                nWidth = getWidth() - deltaWidth;
                if (initialAspectRatio != 1) {
                    float scale = nWidth / (mainImage.getWidth() + GlobalVar.CROP_BOARDER_DISTANCE  * 2);
                    nHeight = (mainImage.getHeight() + GlobalVar.CROP_BOARDER_DISTANCE * 2) * scale;
                } else {
                    nHeight = getHeight() - deltaHeight;
                }

                    // Left-hand corners keep the right edge fixed, so the new left is the current
                    // right minus nWidth, and it must stay right of the image's left minus the
                    // border.
                    if (this.getX() + getWidth() - nWidth > 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getX()) {
                        canContinue = true;
                    } else {
                        canContinue = false;
                    }
                if (canContinue && selectedTouchPoint == touchPoint.TOPLEFT) {
                    if (this.getY() + this.getHeight() - nHeight > 0 - GlobalVar.CROP_BOARDER_DISTANCE + this.mainImage.getY()) {
                        canContinue = true;
                    } else {
                        canContinue = false;
                    }
                }
                if (canContinue && selectedTouchPoint == touchPoint.BOTTOMLEFT) {
                    if (this.getY() + nHeight < this.mainImage.getY() + mainImage.getHeight() + GlobalVar.CROP_BOARDER_DISTANCE) {
                        canContinue = true;
                    } else {
                        canContinue = false;
                    }
                }
            }

            // Boxes narrower than 40 px are refused, which keeps the four corner zones from
            // collapsing.
            if (canContinue && nWidth > 40) {



                getLayoutParams().width = (int) nWidth;
                getLayoutParams().height = (int) nHeight;
                // Dragging a top or left corner moves the view so the opposite edge stays put
                if (selectedTouchPoint == touchPoint.TOPRIGHT) {
                    // coords must already hold the view's real position, from setXY, a move or an
                    // earlier resize, because the shift is applied to it rather than to getX();
                    // e.g. growing from 300 to 320 px high moves the top up by 20.
                    coords.y -= ((int) nHeight - oHeight);


                }
                if (selectedTouchPoint == touchPoint.TOPLEFT) {
                    coords.y -= ((int) nHeight - oHeight);
                    coords.x -= ((int) nWidth - oWidth);
                }

                if (selectedTouchPoint == touchPoint.BOTTOMLEFT) {
                    coords.x -= ((int) nWidth - oWidth);
                }

                // Position is applied immediately via translation, while the new size from the
                // layout params takes effect only after the requested layout pass.
                reLayout();
                requestLayout();
            }
        }

    }
    public void reLayout() {
        this.setX(coords.x);
        this.setY(coords.y);
    }
    /**
     * Only stores the position; reLayout must be called to move the view, as
     * CustomImageViewCropMain does.
     */
    public void setXY(int x, int y) {
        coords.x = x;
        coords.y = y;
    }
}
