/*
 * Shows an image as an editable sticker: while selected it draws a border, three corner buttons
 * and its own bitmap, and touch gestures move, rotate, resize, straighten or remove it.
 * ACTION_DOWN picks a mode from where the press lands (top-right align, top-left close,
 * bottom-right rotate-and-scale, anywhere else move); ACTION_MOVE applies that mode until
 * ACTION_UP clears it. Two bitmaps are kept: a full-resolution source and a working copy that
 * onDraw fits inside the padding. The working copy is re-rendered from the source at 660 square
 * while resizing and at the view's size on release. The parent must be a CustomRelativeLayout, and
 * mainImage, plus debugText for the resize button, must be assigned before touches arrive.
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomGiddyImageView extends ImageView {

    /**
     * Mode flag set on ACTION_DOWN when the bottom-right button is hit; it routes ACTION_MOVE to
     * rotation and resizing and makes ACTION_UP re-render the bitmap.
     */
    private boolean selectedToRotateScale;
    private boolean selectedToAlign;
    /**
     * Pending x and y for the view; reLayout copies them into setX and setY.
     */
    private float[] coords = new float[2];
    private float currentDegree = 0;
    /**
     * Inset in pixels of the border rectangle from each edge of the view.
     */
    private final int BOARDER_DISTANCE = 35;
    /**
     * Resizing is applied only while the new width lies strictly between these values; MAX_SCALE
     * is also the side used for the sharper re-render during a resize.
     */
    private final int MIN_SCALE = 200, MAX_SCALE = 800;
    /**
     * Padding on all four sides; the bitmap area is the view size minus twice this, so views must
     * stay larger than 140 pixels in each direction for createGiddyImage to work.
     */
    private int mPadding = 70;
    private int mImageResourceId;
    /**
     * Full-resolution source that createGiddyImage redraws from; the close button recycles it, so
     * it must be non-null by then.
     */
    private Bitmap bitmapfullscale = null;
    /**
     * Working copy drawn by drawBitmap and measured by getGiddyWidth, getGiddyHeight and
     * getGiddyPosition.
     */
    private Bitmap bitmap = null;
    private Bitmap closeBitmap= null, rotateScaleBitmap= null, alignBitmap= null;
    Bitmap dot;
    Point imageScreenCentre = new Point();
    Point imageLocalCenter = new Point();
    double mLastHyp=0;
    float mLastTouchPointX = 0;
    float mLastTouchPointY = 0;
    /**
     * Reused on every draw and reset first, so no transform carries over between frames.
     */
    Matrix matrix = new Matrix();
    Paint p = new Paint();
    /**
     * Invalidated after every touch event, so it must be assigned before the first touch.
     */
    public ImageView mainImage;
    // Rotation Pie Stuff
    double mAngleOfRotateButton = 0;
    /**
     * Offset of the resize button's centre from the view centre, taken in the unrotated view when
     * the button is pressed.
     */
    Point mPointOfRotateButton = null;
    double currentRotation;
    public TextView debugText;
    // END OF ROTATION STUFF

    private boolean imageSelected = false;
    private boolean selectedToMove = false;

    public CustomGiddyImageView(Context context){
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        this.setAdjustViewBounds(true);
        createGiddyEffects();

        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);
    }

    /**
     * Only this constructor creates the dot bitmap, and it can start the view already selected and
     * ready to move.
     */
    public CustomGiddyImageView(Context context, boolean selected){
        super(context);
        imageSelected = selected;
        selectedToMove = selected;
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        this.setAdjustViewBounds(true);
        createGiddyEffects();

        setUpCircle();
    }

    private void setUpCircle() {
        // Creating the bitmap dynamically;
        dot=Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas grid = new Canvas(dot);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        grid.drawCircle(25,25,20,paint);
    }

    private void createGiddyEffects() {
        this.closeBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_close);
        this.alignBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_align);
        this.rotateScaleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_move_scale);
    }

    /**
     * The corner positions used here must match the hit tests in onTouchEvent: align at top right,
     * close at top left, rotate-and-scale at bottom right.
     */
    private void drawBoarder(Canvas mcanvas) {
        Paint p=new Paint();
        p.setARGB(255,37,54,70);
        p.setStrokeWidth(4);
        p.setStyle(Paint.Style.STROKE);
        mcanvas.drawRect(BOARDER_DISTANCE,BOARDER_DISTANCE,getWidth()-BOARDER_DISTANCE,getHeight()-BOARDER_DISTANCE,p);

        mcanvas.drawBitmap(alignBitmap, getWidth()-alignBitmap.getWidth(), 0, null);
        mcanvas.drawBitmap(closeBitmap, 0, 0, null);
        mcanvas.drawBitmap(rotateScaleBitmap, getWidth()-rotateScaleBitmap.getWidth(),getHeight()-rotateScaleBitmap.getHeight(),null);
    }

    @Override
    public void onDraw(Canvas mcanvas){
        // A selected view is drawn entirely by this class (border, buttons, bitmap); otherwise
        // ImageView draws the drawable normally.
        if (imageSelected) {
            if (selectedToAlign) {
                // Reset the angle so that it is horizontal / vertical ( take note there is no animation)
                currentDegree = 0;
                this.setRotation(currentDegree);
                drawBoarder(mcanvas);
            } else {
                // Resume Drawing the buttons
                drawBoarder(mcanvas);
            }
            drawBitmap(mcanvas);
        }
        else{
            super.onDraw(mcanvas);
        }
    }

    public void drawBitmap(Canvas mcanvas) {
        if (bitmap != null) {
            Matrix m = this.matrix;
            m.reset();
            // Example: a 500x400 view with a 160x160 bitmap gives vw=360 and vh=260; s1x=2.25 and
            // s1y=1.625, so the smaller value, 1.625, keeps the whole bitmap inside the area.
            float vw = this.getWidth() - mPadding * 2;
            float vh = this.getHeight() - mPadding * 2;
            float hvw = vw / 2f;
            float hvh = vh / 2f;
            float bw = this.bitmap.getWidth();
            float bh = this.bitmap.getHeight();
            float s1x = vw / bw;
            float s1y = vh / bh;
            float s1 = (s1x < s1y) ? s1x : s1y;
            // start matrix concatenation
            m.postScale(s1, s1);
            // The translation by minus half the area and then by padding plus half the area cancel
            // except for the padding, so the scaled bitmap's top-left corner lands at (mPadding,
            // mPadding); in the example it is drawn 260x260 from (70,70).
            m.postTranslate(-hvw, -hvh);
            float tx = mPadding;
            float ty = mPadding;
            tx += hvw;
            ty += hvh;
            m.postTranslate((int) tx, (int) ty);
            mcanvas.drawBitmap(bitmap, m, this.p);
        }
    }

    /**
     * Afterwards onDraw falls back to plain ImageView drawing, without border or buttons.
     */
    public void removeSelected(){
        selectedToMove =false;
        imageSelected =false;
        invalidate();
    }

    /**
     * Rotates the half-size vector (width/2, height/2) by the angle and adds it to the rotated
     * top-left corner (x, y) to get the centre. Example: corner (100,50), size 200x100, 0° gives
     * (200,100); at 90° it gives (50,150). Width and height are halved with integer division.
     */
    private double[] getMidPoint(int x, int y, int width, int height, double angle_degrees){
        if(angle_degrees < 0 ){
            angle_degrees += 360;
        }
        return new double[]{((Math.cos(Math.toRadians(angle_degrees)) * (width/2) ) - (Math.sin(Math.toRadians(angle_degrees)) * (height/2)) ) + x,
                (((Math.sin(Math.toRadians(angle_degrees)) * (width/2))) + (Math.cos(Math.toRadians(angle_degrees)) * (height/2))) + y};
    }

    /**
     * Distance from the stored screen centre to the given raw point.
     */
    private void setmLastHyp(float X, float Y){
        mLastHyp =  Math.sqrt((X - imageScreenCentre.x) * (X - imageScreenCentre.x ) + (Y - imageScreenCentre.y) * (Y - imageScreenCentre.y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        int[] screenLocation = new int[2];

        this.getLocationOnScreen(screenLocation);

        // Only down, up and move are acted on; every event is still consumed by returning true, so
        // the view keeps receiving the rest of the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If the image is pressed by the finger,
                // We normalize every image (deselect)
                // We bring the current clicked image to the front of the layer

                selectedToMove = false;
                selectedToAlign = false;
                selectedToRotateScale = false;

                // The view is raised and the parent is asked to clear selection before this view
                // marks itself selected, so this view ends up selected.
                this.bringToFront();

                ((CustomRelativeLayout) getParent()).removeAllSelected();

                // Set the current Image View been selected
                imageSelected = true;

                // Buttons are tested in a fixed order (align, close, resize); a press outside all
                // three starts a move.
                if (x >= this.getWidth() - alignBitmap.getWidth() && x < this.getWidth() && y >= 0 && y < alignBitmap.getHeight()) {
                    selectedToAlign = true;
                    Log.d("giddy", "You just press the align button");
                }
                else if (x >= 0 && x < closeBitmap.getWidth() && y >= 0 && y < closeBitmap.getHeight()) {
                    Log.d("giddy", "You just press the close button");
                    // Every bitmap is recycled before the view leaves its parent, so bitmap and
                    // bitmapfullscale must already have been set by setImageResource or
                    // setImageDrawable.
                    closeBitmap.recycle();
                    alignBitmap.recycle();
                    rotateScaleBitmap.recycle();
                    bitmap.recycle();
                    bitmapfullscale.recycle();

                    ((CustomRelativeLayout) getParent()).removeView(this);
                } else if (x >= this.getWidth() - rotateScaleBitmap.getWidth() && x < this.getWidth() && y >= this.getHeight() - rotateScaleBitmap.getHeight() && y < this.getHeight()) {
                    Log.d("giddy", "You just press the scale button");
                    selectedToRotateScale = true;
                    // Since it is pressed, and it is rotating <- direction:
                    double[] d1 = getMidPoint(screenLocation[0],screenLocation[1],this.getWidth(),this.getHeight(), this.getRotation());
                    imageScreenCentre.set((int)d1[0],(int)d1[1]);



                    float[] values = new float[9];
                    this.getMatrix().getValues(values);
                    // The centre is computed a second time from the translation entries of the
                    // view's own transform matrix; scaleImage later keeps the view centred on this
                    // point.
                    d1 = getMidPoint((int)values[Matrix.MTRANS_X],(int)values[Matrix.MTRANS_Y],this.getWidth(),this.getHeight(), this.getRotation());

                    imageLocalCenter.set((int)d1[0],(int)d1[1]);
                    // debugText must be assigned before the rotate button is pressed.
                    debugText.setText(String.valueOf(screenLocation[0]));
                    // The imageScreenCentre terms cancel, leaving (width/2 - button width/2,
                    // height/2 - button height/2). Example: a 300x300 view with a 60x60 button
                    // gives (120,120), so the button angle is 45°.
                    mPointOfRotateButton = new Point(imageScreenCentre.x + this.getWidth()/2  - rotateScaleBitmap.getWidth()/2 - imageScreenCentre.x, imageScreenCentre.y + this.getHeight()/2 - (rotateScaleBitmap.getHeight()/2) - imageScreenCentre.y);
                    mAngleOfRotateButton = Math.atan2(mPointOfRotateButton.y, mPointOfRotateButton.x);

                    setmLastHyp(event.getRawX(),event.getRawY());

                    // Offsets from the finger to the right and bottom edges; ACTION_MOVE adds them
                    // back to the raw position so the size is measured to the corner, not to the
                    // finger.
                    mLastTouchPointX = this.getWidth() - event.getX();
                    mLastTouchPointY = this.getHeight() - event.getY();

                    // Re-renders the working bitmap at 660x660 (800 minus twice the padding) so it
                    // stays sharp while the view is enlarged.
                    createGiddyImage(MAX_SCALE,MAX_SCALE);
                } else {
                    selectedToMove = true;
                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                selectedToMove = false;
                selectedToAlign = false;
                if(selectedToRotateScale){
                    // On release, the bitmap is rendered again at the view's current size minus
                    // padding.
                    createGiddyImage(this.getWidth(),this.getHeight());
                    if(debugText!=null) {}
                }
                selectedToRotateScale = false;
                // when we want to resize the image, we rescale the bitmap into a bigger scale so that it is clearer
                break;
            case MotionEvent.ACTION_MOVE:

                if(selectedToMove) {
                    // move the image on the screen
                    float dx = event.getRawX() - mLastTouchPointX;
                    float dy = event.getRawY() - mLastTouchPointY;

                    coords[0] = this.getX() + dx;
                    coords[1] = this.getY() + dy;

                    reLayout();

                    mLastTouchPointX = event.getRawX();
                    mLastTouchPointY = event.getRawY();

                }else if(selectedToRotateScale){
                    // Vector from the view's screen centre to the finger.
                    Point p = new Point((int)event.getRawX() - imageScreenCentre.x, (int)event.getRawY() - imageScreenCentre.y);

                    // Subtracting the button's own angle makes the rotation zero when the finger
                    // lies in the button's unrotated direction; in the 45° example, a finger
                    // straight down-right of the centre gives 0°.
                    currentDegree = (float) Math.toDegrees((Math.atan2(p.y,p.x)) - mAngleOfRotateButton);
                    this.setRotation(currentDegree);

                    scaleImage(imageScreenCentre,event.getRawX() + mLastTouchPointX,event.getRawY() + mLastTouchPointY, Math.toDegrees(mAngleOfRotateButton));

                    setmLastHyp(event.getRawX(),event.getRawY());
                }
                break;
        }
        this.invalidate();
        mainImage.invalidate();
        return true;
    }

    /**
     * The source is stretched to fill the whole destination, so the aspect ratio follows width and
     * height, not the source image. The old working bitmap is recycled before it is replaced.
     */
    private void createGiddyImage(int width, int height) {
        Rect srcRect = new Rect(0,0,bitmapfullscale.getWidth(),bitmapfullscale.getHeight());
        Rect dstRect = new Rect(0,0,width-this.mPadding*2,height-this.mPadding*2);

        bitmap.recycle();
        bitmap=Bitmap.createBitmap(width-this.mPadding*2,height-this.mPadding*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapfullscale, srcRect, dstRect, null);
    }

    /**
     * For a finger at distance r from the centre, this takes 2r·sin(a) by 2r·cos(a), then gives
     * the height the 2r·sin(a) and multiplies the width by height/width, making 2r·cos(a) by
     * 2r·sin(a). With r=300 and a=45°, both come out near 424. Sizes are
     * applied only while the width is strictly between 200 and 800; a NaN or infinite width fails
     * that check and leaves the view unchanged.
     */
    private void scaleImage(Point imageCentre, double x, double y, double rotateButtonAngle) {
        double newHy = Math.sqrt((x - imageCentre.x) * (x - imageCentre.x ) + (y - imageCentre.y) * (y - imageCentre.y));

        int previousWidth = this.getWidth();
        int previousHeight = this.getHeight();

        // With the 45° angle from the square example, sine and cosine are equal, so width and
        // height come out the same and the view stays square.
        double nWidth = newHy * 2 * Math.sin(Math.toRadians(rotateButtonAngle));
        double nHeight = 2 *  newHy * Math.cos(Math.toRadians(rotateButtonAngle));

        double parentRatio = nHeight / nWidth;

        nHeight =  nWidth;
        nWidth = nWidth * parentRatio;

        if(nWidth > MIN_SCALE && nWidth < MAX_SCALE){
            this.getLayoutParams().width =  (int) nWidth;
            this.getLayoutParams().height = (int) nHeight;

            // The top-left is placed half the new size before imageLocalCenter so the view stays
            // centred. Example: centre (400,500) and size 424 gives (188,288).
            coords[0] = (float) (imageLocalCenter.x - (nWidth/2));
            coords[1] = (float) (imageLocalCenter.y - (nHeight/2));

            // The position animates over 50 ms, while the new layout size is applied at once
            // through requestLayout.
            this.animate().x(coords[0]).y(coords[1]).setDuration(50);
            this.requestLayout();
        }
    }

    public void reLayout() {
        this.setX(this.coords[0]);
        this.setY(this.coords[1]);
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        super.setImageBitmap(b);
        setDimensions();
    }

    public int getResourceId(){
        return this.mImageResourceId;
    }

    public int getGiddyWidth(){
        return (this.bitmap.getWidth());
    }

    public int getGiddyHeight(){
        return (this.bitmap.getHeight());
    }

    public float getGiddyRotation(){
        return (this.getRotation());
    }

    // In this case we will get the mid point first and do a mid correction
    public double[] getGiddyPosition(){
        int[] screenLocation = new int[2];

        this.getLocationOnScreen(screenLocation);
        double[] d = this.getMidPoint(screenLocation[0], screenLocation[1],this.getWidth(),this.getHeight(),this.getRotation());

        return new double[]{d[0] - (this.bitmap.getWidth()/2), d[1] - (this.bitmap.getHeight()/2)};
    }

    public double[] getGiddyCentre(){
        int[] screenLocation = new int[2];

        this.getLocationOnScreen(screenLocation);
        return this.getMidPoint(screenLocation[0], screenLocation[1],this.getWidth(),this.getHeight(),this.getRotation());
    }

    /**
     * Decodes the resource without density scaling in ARGB_8888 as the full-resolution source. It
     * then makes a 160x160 working copy, applies the padding and places the view at (x, y).
     */
    public void setImageResource(int res, int x, int y){
        super.setImageResource(res);

        this.mImageResourceId = res;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.bitmapfullscale = BitmapFactory.decodeResource(getResources(), res, options);

        this.bitmap = Bitmap.createScaledBitmap(bitmapfullscale.copy(bitmapfullscale.getConfig(), false),160,160,true);

        this.setDimensions();

        coords[0] = x;
        coords[1] = y;
        reLayout();
    }

    @Override
    public void setImageDrawable(Drawable d){
        super.setImageDrawable(d);
        // Renders the drawable at its intrinsic size, so a drawable that reports no intrinsic size
        // (-1) makes createBitmap throw.
        this.bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        // The copy is the full-scale source that createGiddyImage re-renders from.
        this.bitmapfullscale = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        this.setDimensions();
    }

    private void setDimensions(){
        // Only sets equal padding on all sides; drawBitmap and createGiddyImage assume this same
        // mPadding.
        this.setPadding(mPadding, mPadding, mPadding, mPadding);
    }
}
