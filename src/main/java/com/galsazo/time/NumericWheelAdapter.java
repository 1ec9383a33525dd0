/*
 * Maps a wheel index to the decimal text of minValue + index. For the range 1 to 12, index 0 gives
 * "1" and the count is 12 - 1 + 1 = 12.
 */
package com.galsazo.time;

/**
 * 数字滚轮的数据：minValue 到 maxValue（含）
 */
public class NumericWheelAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getItem(int index) {
        return Integer.toString(minValue + index);
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
