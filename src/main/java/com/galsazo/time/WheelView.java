/*
 * Vertical picker that draws the current number between two divider lines, with neighbours above
 * and below, and moves through the adapter's items as the user drags. onTouchEvent adds up the
 * drag distance in scrollOffset and turns each half-row crossed into a setCurrentItem step, which
 * notifies every listener. onDraw then shifts the rows by the leftover offset. Size depends on
 * textSize, the adapter and the label, so setAdapter and setLabel request layout as well as a
 * redraw. When cyclic is set, indices wrap at both ends; otherwise movement stops at the first and
 * last item.
 */
package com.galsazo.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：中间一行是当前项，上下拖动逐项切换，每次切换通知 OnWheelChangedListener。
 */
public class WheelView extends View {

    /**
     * 字号（像素），DateTimePicker 按屏幕大小设定
     */
    public int textSize = 24;

    // 可见的行数，中间一行为当前项
    private static final int VISIBLE_ITEMS = 5;
    private static final int CURRENT_COLOR = Color.parseColor("#333333");
    private static final int ITEMS_COLOR = Color.parseColor("#999999");
    private static final int LINE_COLOR = Color.parseColor("#DDDDDD");

    private NumericWheelAdapter adapter;
    /**
     * Index into the adapter, starting at 0.
     */
    private int currentItem;
    private boolean cyclic;
    private String label;
    /**
     * Listeners are called in the order they were added, on every change of currentItem, including
     * changes made by dragging.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    // 拖动中的位移，向下为正
    private float scrollOffset;
    /**
     * The last touch y, so each move adds only the distance since the previous event.
     */
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(LINE_COLOR);
    }

    /**
     * 设置数据。当前项超出新数据范围时取最后一项。
     */
    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        int count = adapter.getItemsCount();
        // Clamps only when the new list is shorter: current item 30 with a 28-item list becomes
        // 27. No listener hears of this change, and an empty list keeps the old index.
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前项；改变时通知监听器。可循环时越界的下标折回范围内，否则忽略。
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // The double modulo also maps negative indices into range. With 12 items, -1 becomes
            // (-1 % 12 + 12) % 12 = 11, and 12 becomes 0.
            index = (index % count + count) % count;
        }
        // Setting the same index again does nothing and calls no listener.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * 当前项右侧的文字，如“年”
     */
    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemHeight() {
        // Each row is twice the text size, so 24 px text gives 48 px rows and a view 240 px tall
        // for the five rows.
        return textSize * 2;
    }

    private float getMaxItemWidth() {
        float max = 0;
        if (adapter != null) {
            // Measures the text of every item, so the cost grows with the item count on each
            // measure and each draw.
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                max = Math.max(max, textPaint.measureText(adapter.getItem(i)));
            }
        }
        return max;
    }

    private float getLabelWidth() {
        // Adds a quarter of the text size as the gap between the number and the label.
        return label == null ? 0 : textPaint.measureText(label) + textSize / 4f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text size is applied before measuring, so the widths use the current textSize.
        textPaint.setTextSize(textSize);
        // One extra textSize of width is added as a margin around the number and the label.
        int width = (int) (getMaxItemWidth() + getLabelWidth() + textSize)
                + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        // Vertical centre of the content area, where the current row sits.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so the glyphs centre vertically on the row's y; ascent is negative
        // and descent is positive.
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        float itemWidth = getMaxItemWidth();
        float labelWidth = getLabelWidth();
        // 数字右对齐，文字紧跟其后，整体居中
        float itemRight = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - itemWidth - labelWidth) / 2f + itemWidth;

        int count = adapter.getItemsCount();
        // Draws three rows on each side of the centre, one more than the two visible, so a row
        // sliding in during a drag is already painted.
        int half = VISIBLE_ITEMS / 2 + 1;
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                // Same wrap as in setCurrentItem, so a cyclic wheel shows items from the other end
                // near its edges.
                index = (index % count + count) % count;
            }
            // Rows follow the finger by the pending offset, which onTouchEvent keeps within about
            // half a row.
            float y = centerY + i * itemHeight + scrollOffset;
            textPaint.setColor(i == 0 ? CURRENT_COLOR : ITEMS_COLOR);
            canvas.drawText(adapter.getItem(index), itemRight, y + baselineShift, textPaint);
        }
        if (label != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(CURRENT_COLOR);
            // The label is drawn once, on the centre row, with the same quarter-text gap that
            // getLabelWidth counts.
            canvas.drawText(label, itemRight + textSize / 4f, centerY + baselineShift, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemHeight = getItemHeight();
        if (adapter == null || adapter.getItemsCount() == 0 || itemHeight <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops parents such as scroll views from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // 向下拖过半行换到上一项，向上拖过半行换到下一项
                while (scrollOffset > itemHeight / 2f) {
                    // Without wrapping, the wheel cannot go below the first item, so the offset is
                    // capped at half a row and the loop ends.
                    if (!cyclic && currentItem == 0) {
                        scrollOffset = itemHeight / 2f;
                        break;
                    }
                    setCurrentItem(currentItem - 1);
                    // Subtracting a full row after each step keeps the offset relative to the new
                    // current row. A 60 px drag with 48 px rows moves one item and leaves 12 px.
                    scrollOffset -= itemHeight;
                }
                while (scrollOffset < -itemHeight / 2f) {
                    // Same cap at the last item when dragging upward without wrapping.
                    if (!cyclic && currentItem == adapter.getItemsCount() - 1) {
                        scrollOffset = -itemHeight / 2f;
                        break;
                    }
                    setCurrentItem(currentItem + 1);
                    scrollOffset += itemHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the wheel snaps back to the current row; no fling or settle animation
                // follows.
                scrollOffset = 0;
                invalidate();
                break;
        }
        // Once the wheel has data, every event is consumed, so parents and click handling do not
        // receive it.
        return true;
    }
}
