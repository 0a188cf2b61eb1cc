// Stand-in for the ArcProgress view (not served): a grey track arc with the progress, out of 100,
// drawn over it in the accent colour, and the percentage in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub ignores the layout's custom attributes and fixes the maximum at 100, clamping progress
 * to 0–100, while the library's view reads its attributes for colours, text and a settable
 * maximum.
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 10f;
        RectF box = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float start = 90f + (360f - ARC_ANGLE) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(box, start, ARC_ANGLE, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawArc(box, start, ARC_ANGLE * progress / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3f, paint);
    }
}
