package com.valretix.adx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Thin horizontal bar drawn in code that shows the video play progress along the bottom of the
 * video. The progress is in thousandths (0..1000) and may be set from any thread.
 */
public class ProgressBarView extends View {

    private static final int MAX_PROGRESS = 1000;
    private static final float BAR_HEIGHT_DP = 3;

    private final Paint mTrackPaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    private volatile int mProgress;

    public ProgressBarView(Context context) {
        super(context);
        mTrackPaint.setColor(Color.parseColor("#66FFFFFF"));
        mProgressPaint.setColor(Color.parseColor("#03A9F4"));
    }

    /**
     * @param progress played part in thousandths; values outside 0..1000 are clamped
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        postInvalidate();
    }

    /**
     * As wide as the parent allows, {@link #BAR_HEIGHT_DP} high unless the parent fixes the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = (int) (BAR_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : barHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, mTrackPaint);
        canvas.drawRect(0, 0, (float) width * mProgress / MAX_PROGRESS, height, mProgressPaint);
    }
}
