/*
 * Draws a 270-degree arc and spins it with a view animation. onMeasure asks for a 24 dp square,
 * onDraw scales the stroke and the arc to the size actually given, and start/stop add or clear an
 * endless rotation about the centre. The paint and the oval are reused on every draw rather than
 * allocated per frame.
 */
package com.galsazo.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * 加载中图标：一段圆弧，start 后不停旋转，stop 停止。
 */
public class Loading extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public Loading(Context context) {
        this(context, null);
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A stroke-only paint with round caps draws an open arc with rounded ends; its colour is
        // fixed here.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#3F9FFF"));
    }

    public void start() {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stop() {
        clearAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp in pixels. resolveSize keeps it unless the parent's spec caps it or demands an
        // exact size.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one eighth of the shorter side. On a 48 px square that is 6 px, and the
        // radius 24 - 6 = 18 px keeps the stroke inside the bounds.
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        float half = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - half, cy - half, cx + half, cy + half);
        // Sweeps 270 degrees from the three o'clock position, leaving a quarter gap that makes the
        // rotation visible; useCenter false draws only the arc.
        canvas.drawArc(oval, 0, 270, false, paint);
    }
}
