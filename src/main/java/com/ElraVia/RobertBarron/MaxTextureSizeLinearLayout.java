package com.ElraVia.RobertBarron;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that stores the maximum texture size supported by the device.<br/>
 * Checks only once when the layout is first drawn.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing the flag makes the first draw run so the limits
        // can be read.
        setWillNotDraw(false);
    }

    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     * @param defStyle The default style.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

	@Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a hardware-accelerated canvas reports GPU bitmap limits; a software canvas leaves
        // TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {            
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turns drawing off again, so the limits are read on the first draw only.
        setWillNotDraw(true);
    }
}
