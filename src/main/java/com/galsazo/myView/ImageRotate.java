/*
 * Image view that can spin its picture in place. setImage only sets the drawable, and setSpinning
 * starts or clears a view animation, so the spinning state lives in the view's animation and not
 * in a field.
 */
package com.galsazo.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 体检项图标：setSpinning(true) 时原地旋转，false 时停止。
 */
public class ImageRotate extends ImageView {

    public ImageRotate(Context context) {
        super(context);
    }

    public ImageRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(int resId) {
        setImageResource(resId);
    }

    public void setSpinning(boolean spinning) {
        if (spinning) {
            // The pivot is half of the view's own width and height, so the image turns about its
            // centre. It makes one full turn every 1000 ms, repeated forever at constant speed.
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            // Each true call builds a fresh animation, and startAnimation replaces any rotation
            // already running.
            startAnimation(rotate);
        } else {
            // Removes the rotation, so calling false while the image is not spinning changes
            // nothing.
            clearAnimation();
        }
    }
}
