/*
 * Two-state toggle drawn as a rounded track with a white knob. A click never changes the state:
 * performClick asks the listener for the opposite of the current state. Only setOpened, or
 * toggleSwitch, which just calls it, stores the state and redraws, so the caller decides whether
 * to accept a toggle.
 */
package com.galsazo.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件。点击只通知监听器（关时 toggleToOn，开时 toggleToOff），状态由调用方用 setOpened 决定。
 */
public class SwitchView extends View {

    public interface SwitchStateListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    /**
     * The state that onDraw paints; it changes only through setOpened.
     */
    private boolean opened;
    private SwitchStateListener listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnStateChangedListener(SwitchStateListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    /**
     * 直接切换显示状态，不通知监听器
     */
    public void toggleSwitch(boolean opened) {
        setOpened(opened);
    }

    @Override
    public boolean performClick() {
        // super.performClick still runs any ordinary click listener and the accessibility click
        // handling first.
        boolean handled = super.performClick();
        if (listener != null) {
            if (opened) {
                listener.toggleToOff(this);
            } else {
                listener.toggleToOn(this);
            }
            // When a listener is set, the click counts as handled even if no plain click listener
            // exists.
            return true;
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 50 by 30 dp, before the parent's constraints are applied.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A corner radius of half the inner height gives a pill shape. The knob uses the same
        // radius, so its centre sits one radius in from either end.
        float radius = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor(opened ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // 滑块：开在右，关在左
        float cx = opened ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        // The knob is 2 dp smaller in radius than the track, which leaves a rim of track colour.
        // At 30 dp height and density 2 the track radius is 30 px and the knob radius is 30 - 4 =
        // 26 px.
        canvas.drawCircle(cx, track.centerY(), radius - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
