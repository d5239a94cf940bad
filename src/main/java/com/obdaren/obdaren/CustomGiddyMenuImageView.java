package com.obdaren.obdaren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * Menu entry that marks its selection with an orange line along the bottom.
 */
public class CustomGiddyMenuImageView extends ImageView{

    private boolean giddySelected = false;
    private Paint giddyPaint = new Paint();

    /**
     * Sets up the giddy paint.
     */
    public CustomGiddyMenuImageView(Context context) {
        super(context);
        giddyPaint.setARGB(255,255,125,0);
        giddyPaint.setStrokeWidth(5);
        giddyPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Sets the selection state and requests a redraw.
     */
    public void setGiddySelected(boolean giddySelected) {
        this.giddySelected = giddySelected;
        invalidate();
    }

    /**
     * Calls the super's on draw and draws an orange line along the bottom if the view has been
     * selected.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (giddySelected){
            // The 5 pixel stroke is centred 5 pixels above the bottom, so the whole line stays
            // inside the view.
            canvas.drawLine(0,getHeight()-5,getWidth(), getHeight() - 5, giddyPaint);
        }
    }
}
