package com.obdaren.obdaren;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG drawing at the document's own size. SVGParser has AndroidSVG
 * (com.caverock:androidsvg) draw it.
 */
public class SVG {

    private Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }

    /**
     * The same drawing scaled to width x height.
     */
    public Picture resizePicture(int width, int height) {
        Picture resized = new Picture();
        Canvas canvas = resized.beginRecording(width, height);
        canvas.scale((float) width / picture.getWidth(), (float) height / picture.getHeight());
        canvas.drawPicture(picture);
        resized.endRecording();
        return resized;
    }
}
