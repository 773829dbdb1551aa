package com.belbera.change.photo.background.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belbera.change.photo.background.R;

/**
 * A horizontal seek bar whose thumb starts in the middle of its range. The part of the bar between
 * the middle and the thumb is filled, so values below and above the start point both show.
 * The range comes from the minValue and maxValue attributes (default -100 to 100).
 */
public class StartPointSeekBar extends View {

    /** Receives the value each time the user moves the thumb. */
    public interface OnValueChangeListener {
        void onValueChanged(StartPointSeekBar bar, double value);
    }

    private double minValue = -100;
    private double maxValue = 100;
    /** Thumb position as a fraction of the bar; 0.5 is the start point. */
    private double fraction = 0.5;
    private OnValueChangeListener listener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar);
            minValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, (float) minValue);
            maxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, (float) maxValue);
            a.recycle();
        }
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Bar start and length: the view width less the left and right padding. */
    private float barLeft() {
        return getPaddingLeft();
    }

    private float barWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float left = barLeft();
        float middle = left + barWidth() / 2f;
        float thumbX = left + (float) (barWidth() * fraction);
        canvas.drawLine(left, y, left + barWidth(), y, linePaint);
        canvas.drawLine(middle, y, thumbX, y, fillPaint);
        canvas.drawCircle(thumbX, y, thumbRadius, thumbPaint);
    }

    /**
     * DOWN and MOVE put the thumb under the finger (clamped to the bar) and report
     * min + (max - min) * fraction to the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && barWidth() > 0) {
            fraction = Math.min(1, Math.max(0, (event.getX() - barLeft()) / barWidth()));
            invalidate();
            if (listener != null) {
                listener.onValueChanged(this, minValue + (maxValue - minValue) * fraction);
            }
        }
        return true;
    }
}
