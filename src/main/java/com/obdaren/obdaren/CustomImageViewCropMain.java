/*
 * Displays the image being cropped and shades everything outside the linked crop box's outline
 * with translucent grey. Until the user first touches the box (cropPositionSet), each draw resets
 * the box to a square whose side is the image's shorter measured side, with its outline on the
 * image's top-left corner. setCropImage must be called to link the box; until then only the image
 * itself is drawn.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewCropMain extends ImageView {

    private CustomImageViewCrop cropImage;

    /**
     * Set to true by CustomImageViewCrop on any touch and never reset here, so the default
     * placement is then left alone.
     */
    public boolean cropPositionSet = false;

    private Paint outsidePaint = new Paint();
    public CustomImageViewCropMain(Context context) {
        super(context);
    }

    public CustomImageViewCropMain(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    public CustomImageViewCropMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCropImage(CustomImageViewCrop crop) {
        cropImage = crop;
        // Alpha 125 of 255 leaves the image roughly half visible under the shading.
        outsidePaint.setARGB(125, 50, 50, 50);
        setUpCircle();
    }

    private void setUpCircle() {

    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOutsideFallback(canvas);
        // Until the user touches the crop box, keep it square over the image's top left corner
        if (cropImage != null && !cropPositionSet) {
            // Placing the view one border distance up and left puts its inset outline exactly on
            // the image corner; e.g. an image at (40, 100) with border 30 puts the box at (10,
            // 70).
            cropImage.setXY((int) getX() - GlobalVar.CROP_BOARDER_DISTANCE, (int) getY() - GlobalVar.CROP_BOARDER_DISTANCE);
            cropImage.reLayout();
            int s = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
            cropImage.getLayoutParams().width = s + GlobalVar.CROP_BOARDER_DISTANCE * 2;
            cropImage.getLayoutParams().height = s + GlobalVar.CROP_BOARDER_DISTANCE * 2;
            cropImage.requestLayout();
            // Each draw in this state requests a layout, which leads to another draw, so the box
            // is re-placed until the user touches it.
            requestLayout();
        }

    }

    /**
     * Paints four bands: full-width strips above and below the outline, then left and right strips
     * between them, so no pixel is shaded twice. Crop box coordinates are moved into this view's
     * space by subtracting this view's own x and y and adding the border inset.
     */
    private void drawOutsideFallback(Canvas canvas) {
        if (cropImage != null) {
            canvas.drawRect(0, 0, canvas.getWidth(), cropImage.getY() + GlobalVar.CROP_BOARDER_DISTANCE - getY(), outsidePaint);
            canvas.drawRect(0, cropImage.getY() + cropImage.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE - getY(), canvas.getWidth(), canvas.getHeight(), outsidePaint);
            canvas.drawRect(0, cropImage.getY() + GlobalVar.CROP_BOARDER_DISTANCE - getY(), cropImage.getX() + GlobalVar.CROP_BOARDER_DISTANCE - getX(), cropImage.getY() + cropImage.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE - getY(), outsidePaint);
            canvas.drawRect(cropImage.getX() + cropImage.getWidth() - GlobalVar.CROP_BOARDER_DISTANCE - getX(), cropImage.getY() + GlobalVar.CROP_BOARDER_DISTANCE - getY(), canvas.getWidth(), cropImage.getY() + cropImage.getHeight() - GlobalVar.CROP_BOARDER_DISTANCE - getY() , outsidePaint);
        }
    }
}
