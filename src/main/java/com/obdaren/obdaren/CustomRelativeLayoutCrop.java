/*
 * Looks up its child with id cropImageMain and keeps it in a private field.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds its cropImageMain child, found once the layout's children are inflated.
 */
public class CustomRelativeLayoutCrop extends RelativeLayout {
    private CustomImageViewCropMain cropImageMain;

    public CustomRelativeLayoutCrop(Context context) {
        super(context);

        cropImageMain = (CustomImageViewCropMain)findViewById(R.id.cropImageMain);
    }

    public CustomRelativeLayoutCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        cropImageMain = (CustomImageViewCropMain)findViewById(R.id.cropImageMain);
    }

    public CustomRelativeLayoutCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflation has attached the children by now, so the id lookup can find cropImageMain; the
        // three-argument constructor depends on this step alone.
        cropImageMain = (CustomImageViewCropMain)findViewById(R.id.cropImageMain);
    }
}
