/*
 * Takes values and a maximum through setValues, which stores them and asks for a redraw; onDraw
 * then gives each value an equal slice of the height.
 */
package com.belrolia.bstats.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one horizontal bar per value, value/max of the view's width, stacked one under another.
 */
public class GraphableButton extends View {
    private static final int[] COLORS = { 0xFF33B5E5, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444 };

    private final Paint mPaint = new Paint();
    private double[] mValues = new double[0];
    private double mMax = 1;

    public GraphableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setValues(double[] values, double max) {
        mValues = values;
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn with no values or a max of zero or less, so the ratio below never
        // divides by zero.
        if (mValues.length == 0 || mMax <= 0) {
            return;
        }
        float barHeight = (float) getHeight() / mValues.length;
        for (int i = 0; i < mValues.length; i++) {
            // The ratio is clamped to 0..1: value 150 with max 100 fills the whole width, and a
            // negative value draws no bar.
            float width = (float) (getWidth() * Math.min(1d, Math.max(0d, mValues[i] / mMax)));
            mPaint.setColor(COLORS[i % COLORS.length]);
            canvas.drawRect(0, i * barHeight, width, (i + 1) * barHeight, mPaint);
        }
    }
}
