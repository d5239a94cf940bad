/*
 * An image view placed on a CustomRelativeLayout that the user can select, drag, rotate, resize,
 * straighten or close, with its picture built from an SVG resource. A touch down picks one mode
 * from where it lands: the top-right icon aligns, the top-left icon closes, the bottom-right icon
 * rotates and scales, and anywhere else drags. Touch down also stores the centres, the control
 * icon's base angle and the last touch values, and each move reads them. Moves either shift coords
 * and apply them through reLayout, or set the rotation and call scaleImage. Touch up clears every
 * mode and marks the parent's main image as edited.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomGiddyImageViewSVG extends ImageView {

    /**
     * Pending x and y position. Dragging, scaleImage and setImageResource write it, and reLayout
     * applies it.
     */
    private float[] coords = new float[2];
    private float currentDegree = 0;
    /**
     * The border is inset by this many pixels, half of mPadding, so it runs through the middle of
     * the padding ring that holds the control icons.
     */
    private final int BOARDER_DISTANCE = 35;
    /**
     * scaleImage only accepts a width strictly between MIN_SCALE and MAX_SCALE pixels. The height
     * is not checked against this range.
     */
    private final int MIN_SCALE = 200;
    private final int MAX_SCALE = 800;

    private SVG mSVG;
    private int mResID;

    public TextView debugText;
    public CustomImageViewMainImage mainImage;

    private int mPadding = 70;

    private Bitmap closeBitmap = null;
    private Bitmap rotateScaleBitmap = null;
    private Bitmap alignBitmap = null;
    private boolean selectedToMove;
    private boolean selectedToAlign;
    private boolean selectedToRotateScale;

    private int currentColour = 0;

    /**
     * imageScreenCentre is the centre in screen coordinates. imageLocalCenter is the same centre
     * computed from the translation in the view's own transform matrix, and scaleImage keeps the
     * view centred on it.
     */
    Point imageScreenCentre = new Point();
    Point imageLocalCenter = new Point();

    /**
     * Last touch state. In drag mode it holds raw screen coordinates. In rotate/scale mode it
     * holds the touch's distance from the right and bottom edges.
     */
    double mLastHyp = 0;
    float mLastTouchPointX = 0;
    float mLastTouchPointY = 0;

    Matrix matrix = new Matrix();

    Paint p = new Paint();
    Bitmap dot;
    double currentRotation;

    /**
     * Sets up the view with the control bitmaps and an anti-aliased paint.
     */
    public CustomGiddyImageViewSVG(Context context) {
        super(context);
        // The view draws into a software layer, and its SVG content is set as a picture drawable.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setAdjustViewBounds(true);
        createGiddyEffects();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);
    }

    /**
     * Sets the tag and the selection state, then loads the control bitmaps and the dot.
     */
    public CustomGiddyImageViewSVG(Context context, boolean imageSelected, Object tag) {
        super(context);
        setTag(tag);
        // The tag must be set before setImageSelected, because that method reads the tag to decide
        // how to update the menu.
        setImageSelected(imageSelected);
        this.selectedToMove = imageSelected;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setAdjustViewBounds(true);
        createGiddyEffects();

        // Only this constructor builds the dot bitmap.
        setUpCircle();
    }

    private void setImageSelected(boolean imageSelected) {
        if (getContext() != null) {
            if (getTag() != null){
                // The tag must be an Integer, or this cast throws. The context must be an
                // activity_view_image. A positive tag passes the inverse of the selection state to
                // the menu, and any other tag always passes true.
                if ((int)getTag() > 0) {
                    ((activity_view_image)getContext()).updateMenuOptions(!imageSelected);
                } else {
                    ((activity_view_image)getContext()).updateMenuOptions(true);
                }
            }

        }
        this.imageSelected = imageSelected;
    }

    private boolean imageSelected;

    private void setUpCircle(){
        // A 50x50 transparent bitmap with a filled blue circle of radius 20 at its centre.
        dot = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas grid = new Canvas(dot);

        Paint dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.BLUE);

        grid.drawCircle(25, 25, 20, dotPaint);
    }

    private void createGiddyEffects() {
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);
        alignBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_align);
        rotateScaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_move_scale);
    }

    private void drawBoarder(Canvas canvas){
        Paint p = new Paint();
        p.setARGB(255,37,54,70);
        p.setStrokeWidth(4);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(BOARDER_DISTANCE, BOARDER_DISTANCE, this.getWidth() - BOARDER_DISTANCE,
                this.getHeight() - BOARDER_DISTANCE, p);

        // The icons sit in three corners: align at top-right, close at top-left, and rotate/scale
        // at bottom-right. onTouchEvent hit-tests these same rectangles.
        canvas.drawBitmap(alignBitmap, this.getWidth() - alignBitmap.getWidth(), 0, null);
        canvas.drawBitmap(closeBitmap, 0, 0, null);
        canvas.drawBitmap(rotateScaleBitmap, this.getWidth() - rotateScaleBitmap.getWidth(), this.getHeight() - rotateScaleBitmap.getHeight(), null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (imageSelected){
            super.onDraw(canvas);
            if (selectedToAlign){
                // While the align icon is held, every redraw animates the rotation back to 0
                // degrees, on top of drawing the border.
                currentDegree = 0;
                animate().rotation(currentDegree);
                drawBoarder(canvas);

            } else {
                drawBoarder(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    public void removeSelected() {
        this.selectedToMove = false;
        setImageSelected(false);
        invalidate();

    }

    /**
     * Rotates the half-size vector (w/2, h/2) by theta degrees around the corner (x, y), giving
     * the centre of a rotated view. Example: x=100, y=50, w=200, h=100 gives (200,100) at theta 0
     * and (50,150) at theta 90. w/2 and h/2 use integer division. Adding 360 to a negative angle
     * leaves the sine and cosine unchanged.
     */
    private double[] getMidPoint(int x, int y, int w, int h, double theta){
        theta = theta < 0 ? theta + 360 : theta;
        return new double[]{
                            x +
                            w/2 * Math.cos(Math.toRadians(theta)) -
                            h/2 * Math.sin(Math.toRadians(theta)),
                            y +
                            w/2 * Math.sin(Math.toRadians(theta)) +
                            h/2 * Math.cos(Math.toRadians(theta))};
    }

    private void setmLastHyp(float rawX, float rawY){
        // distance from the touch point to the image centre on screen
        mLastHyp = Math.sqrt(  (rawX - imageScreenCentre.x) * (rawX - imageScreenCentre.x) + (rawY - imageScreenCentre.y) * (rawY - imageScreenCentre.y));
    }

    //Define a Point Variable
    Point mPointOfRotateButton;
    double mAngleOfRotateButton = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        float eventX = event.getX();
        float eventY = event.getY();
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Clearing all three modes first means only the branch chosen below is active for
                // this gesture.
                selectedToMove = false;
                selectedToAlign = false;
                selectedToRotateScale = false;
                //Adjust Z coordinate
                this.bringToFront();
                // Deselect any selected view
                ((CustomRelativeLayout) this.getParent()).removeAllSelected();

                // Select current view
                ((CustomRelativeLayout) this.getParent()).setSelected(this);

                // bring borders and boxes above current
                ((CustomRelativeLayout) this.getParent()).bringSidesToFront();

                // stop align
                mainImage.setStopAligning(true);

                setImageSelected(true);
                if (eventX >= getWidth() - alignBitmap.getWidth() && eventX < getWidth() && eventY >= 0 && eventY < alignBitmap.getHeight()) {
                    selectedToAlign = true;
                    Log.d("giddy", "You just press the align button");
                } else if (eventX >= 0 && eventX < closeBitmap.getWidth() && eventY >= 0 && eventY < closeBitmap.getHeight()) {
                    Log.d("giddy", "You just press the close button");
                    // The control bitmaps are recycled before the view leaves its parent, so it
                    // cannot draw its controls again afterwards.
                    closeBitmap.recycle();
                    alignBitmap.recycle();
                    rotateScaleBitmap.recycle();
                    ((activity_view_image)getContext()).updateMenuOptions(true);
                    ((CustomRelativeLayout) this.getParent()).removeView(this);
                } else if (eventX >= getWidth() - rotateScaleBitmap.getWidth() && eventX < getWidth() && eventY >= getHeight() - rotateScaleBitmap.getHeight()
                        && eventY < getHeight()) {
                    Log.d("giddy", "You just press the scale button");
                    selectedToRotateScale = true;

                    // The screen centre is found from the on-screen corner and the current
                    // rotation. It is fixed for the whole gesture, and every rotation and scale
                    // step measures from it.
                    double[] d1 = getMidPoint(location[0], location[1], this.getWidth(), this.getHeight(),getRotation());
                    imageScreenCentre.set((int)d1[0], (int)d1[1]);

                    float[] values = new float[9];
                    getMatrix().getValues(values);
                    d1 = getMidPoint((int) values[Matrix.MTRANS_X], (int) values[Matrix.MTRANS_Y], this.getWidth(), this.getHeight(),getRotation());
                    imageLocalCenter.set((int)d1[0], (int)d1[1]);


                    // debugText and mainImage must be assigned before the first touch, as both are
                    // dereferenced without a null check.
                    debugText.setText(String.valueOf(location[0]));

                    // position of the rotate button relative to the image centre
                    mPointOfRotateButton = new Point(
                            imageScreenCentre.x + ((this.getWidth() )/2) - ((rotateScaleBitmap.getWidth())/2) - imageScreenCentre.x,
                            imageScreenCentre.y + ((this.getHeight())/2) - ((rotateScaleBitmap.getHeight())/2) - imageScreenCentre.y);

                    // Base angle of the icon about the centre, in radians. For (160,110) it is
                    // about 0.60 rad (about 34.5 degrees). Subtracting it during moves means the
                    // rotation does not jump when the press starts.
                    mAngleOfRotateButton = Math.atan2(mPointOfRotateButton.y, mPointOfRotateButton.x);

                    setmLastHyp(event.getRawX(), event.getRawY());

                    // The distance from the touch to the right and bottom edges. Moves add it to
                    // the raw touch, so scaling follows the view's corner rather than the finger.
                    mLastTouchPointX = this.getWidth() - event.getX();
                    mLastTouchPointY = this.getHeight() - event.getY();
                } else {
                    selectedToMove = true;
                    // Raw screen coordinates are stored because getX/getY are relative to the
                    // view, which moves during the drag.
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                selectedToMove = false;
                selectedToAlign = false;
                selectedToRotateScale = false;
                // The parent is checked first because a close press removes the view from its
                // parent.
                if (this.getParent() != null) {
                    ((CustomRelativeLayout) this.getParent()).setMainImageEdited(true);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:{
                if (selectedToMove){
                    // The view is shifted by the finger's movement since the last event. The last
                    // point is then updated, so the deltas do not add up twice.
                    float dx = event.getRawX() - mLastTouchPointX;
                    float dy = event.getRawY() - mLastTouchPointY;
                    coords[0] = getX() + dx;
                    coords[1] = getY() + dy;
                    reLayout();

                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                } else if (selectedToRotateScale){

                    // The touch vector is measured from the centre stored at touch down, not from
                    // the view's current position.
                    Point point = new Point( (int)event.getRawX() - imageScreenCentre.x ,  (int)event.getRawY() - imageScreenCentre.y);

                    // Subtract the arctan difference between your two points
                    currentDegree = (float) Math.toDegrees(  Math.atan2(point.y, point.x) - mAngleOfRotateButton);
                    setRotation(currentDegree);

                    scaleImage
                            (
                            imageScreenCentre,
                            event.getRawX() + mLastTouchPointX,
                            event.getRawY() + mLastTouchPointY,
                            Math.toDegrees(mAngleOfRotateButton)
                            );

                    setmLastHyp(event.getRawX(), event.getRawY());
                }
                break;
            }
        }

        // Every event redraws this view and mainImage, so mainImage must be assigned. Returning
        // true keeps later events of the gesture coming to this view.
        invalidate();
        mainImage.invalidate();
        return true;
    }

    private void scaleImage(Point centrePoint, double x, double y, double rotateButtonAngle) {

        double newHyp = Math.sqrt(  (x - centrePoint.x) * (x - centrePoint.x)
                        + (y - centrePoint.y) * (y - centrePoint.y));

        // rotateButtonAngle arrives in degrees, converted from the radian base angle.
        double baseTriangleWidth = 2 * newHyp * Math.sin(Math.toRadians(rotateButtonAngle));
        double baseTriangleHeight = 2 * newHyp * Math.cos(Math.toRadians(rotateButtonAngle));
        // The height takes 2 * newHyp * sin(angle) before the ratio step turns the width into
        // 2 * newHyp * cos(angle), so the view keeps the shape of its corner's angle. Example:
        // angle 45 and newHyp 200 give about 283x283. At angle 0 the width becomes NaN, which
        // fails the range test.
        double ratio = baseTriangleHeight/baseTriangleWidth;
        baseTriangleHeight = baseTriangleWidth;
        baseTriangleWidth  = ratio * baseTriangleWidth;

        // If the width is outside the range or NaN, the view keeps its size and position for this
        // event.
        if (baseTriangleWidth > MIN_SCALE && baseTriangleWidth < MAX_SCALE){
            // The layout params are changed in place, and requestLayout below applies them.
            this.getLayoutParams().width = (int) baseTriangleWidth;
            this.getLayoutParams().height = (int) baseTriangleHeight;

            // keep the image centred on its local centre
            coords[0] = (float) (imageLocalCenter.x - baseTriangleWidth/2);
            // The new size is subtracted from the stored local centre, so resizing grows or
            // shrinks around a fixed point.
            coords[1] = (float) (imageLocalCenter.y - baseTriangleHeight/2);
            reLayout();
            this.requestLayout();
        }
    }


    public void reLayout(){
        setX(coords[0]);
        setY(coords[1]);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setDimensions();
    }

    public int getResourceId(){
        return mResID;
    }

    public int getGiddyWidth(){
        // Removes the padding on both sides. Example: a width of 500 with mPadding 70 gives 360.
        return (this.getWidth() - mPadding * 2);
    }

    public int getGiddyHeight(){
        return (this.getHeight() - mPadding * 2);
    }

    public float getGiddyRotation(){
        return this.getRotation();
    }

    public double[] getGiddyPosition(){

        int[] location = new int[2];
        this.getLocationOnScreen(location);

        // The rotated on-screen centre minus half of the unpadded size. This gives the top-left
        // corner of the content area, measured without rotation.
        double[] centre = getMidPoint(location[0], location[1], this.getWidth(), this.getHeight(), getRotation());
        return new double[]{centre[0] - (this.getWidth() - mPadding * 2)/2, centre[1] - (this.getHeight() - mPadding * 2)/2};
    }
    /**
     *Sets the current image resource and the dimensions.
     */
    public void setImageResource(int resId, SVG svg, int x, int y){

        // The SVG and resource id are stored first, because changeColour later reloads the picture
        // from mResID.
        mSVG = svg;
        mResID = resId;

        //Sets the dimensions and positions the object.
        setDimensions();
        // x and y become the view's X and Y through reLayout, and scaleImage and later drags
        // overwrite them.
        coords[0] = x;
        coords[1] = y;
        reLayout();
    }

    @Override
    public void setImageDrawable(Drawable drawable){
        super.setImageDrawable(drawable);
    }

    private void setDimensions(){
        // Every side gets the same mPadding, which leaves room for the border and the corner icons
        // around the picture.
        this.setPadding(mPadding, mPadding, mPadding, mPadding);

    }

    public void changeColour(int colour){
        // A positive tag recolours the SVG using the tag and the new colour. Otherwise the plain
        // resource is loaded and the stored colour resets to 0. Both paths reload from mResID, so
        // setImageResource must have been called first.
        if ((int)getTag() > 0){
            currentColour = colour;
            SVG svg = SVGParser.getSVGFromResource(getResources(), mResID, (Integer) getTag(),  colour);
            this.setImageDrawable(svg.createPictureDrawable());
        } else {
            currentColour = 0;
            SVG svg = SVGParser.getSVGFromResource(getResources(), mResID);
            this.setImageDrawable(svg.createPictureDrawable());
        }
    }

    public int getCurrentColour() {
        return currentColour;
    }

    public int getOriginalColour() {
        // The tag is read as the colour, so it must be an Integer.
        return (Integer) getTag();
    }
}
