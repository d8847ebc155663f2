/*
 * Draws amplitude values as vertical bars around the view's midline and reports horizontal touches
 * as a seek fraction. setAmplitudes and setProgress store their value and redraw, and onDraw
 * highlights the bars left of the progress. A touch only notifies the listener, which must call
 * setProgress for the highlight to move.
 */
package in.pelverix.ui.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.pelverix.R;

import java.util.ArrayList;
import java.util.List;

public class WaveformView extends View {
    private Paint paint = new Paint();
    /**
     * Values are read as percentages: 100 spans from the midline to the top and bottom edges.
     */
    private List<Integer> amplitudes = new ArrayList<>();
    /**
     * From 0 to 1, because onDraw multiplies it by the view width.
     */
    private float progressFraction = 0f;
    private OnSeekBarChangeListener listener;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(float fraction, boolean fromUser);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
    }

    public void setAmplitudes(List<Integer> amps) {
        this.amplitudes = amps;
        invalidate();
    }

    public void setProgress(float fraction) {
        this.progressFraction = fraction;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (amplitudes == null || amplitudes.isEmpty()) return;
        
        float width = getWidth();
        float height = getHeight();
        float centerY = height / 2f;
        
        int totalBars = amplitudes.size();
        // A width of 300 with 100 values gives a spacing of 3, so bars sit at x = 0, 3, ..., 297.
        float barSpacing = width / totalBars;
        
        for (int i = 0; i < totalBars; i++) {
            float x = i * barSpacing;
            // A height of 200 gives a midline of 100, so a value of 50 draws from y 50 to y 150.
            float amplitude = (amplitudes.get(i) / 100f) * centerY;
            
            float currentProgress = (progressFraction * width);
            // Progress 0.5 on a width of 300 highlights the bars with x below 150.
            if (x < currentProgress) {
                paint.setColor(getContext().getColor(R.color.primary_accent));
            } else {
                paint.setColor(getContext().getColor(R.color.text_muted));
            }
            
            canvas.drawLine(x, centerY - amplitude, x, centerY + amplitude, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the later ACTION_MOVE events coming to this view;
        // ACTION_UP and other actions get the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Calculate the fraction based on x position
            float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            
            if (listener != null) {
                listener.onProgressChanged(fraction, true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
