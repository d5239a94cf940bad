package com.obdaren.obdaren;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG document and its picture at the document's own size. AndroidSVG
 * (com.caverock:androidsvg) does the drawing.
 */
public class SVG {

    private com.caverock.androidsvg.SVG document;
    private Picture picture;

    SVG(com.caverock.androidsvg.SVG document) {
        this.document = document;
        picture = document.renderToPicture();
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }

    /**
     * Draws the document again, scaled to fit width x height.
     */
    public Picture resizePicture(int width, int height) {
        return document.renderToPicture(width, height);
    }
}
