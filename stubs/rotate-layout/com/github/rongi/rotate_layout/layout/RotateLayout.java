/*
 * Stand-in for the RotateLayout of the rotate-layout library, which no registry serves.
 * The screensaver's layout holds it around its WebView and PicApportDaydreamService casts to it;
 * it only lays out its child as it is, unrotated.
 */
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotateLayout extends FrameLayout {

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
