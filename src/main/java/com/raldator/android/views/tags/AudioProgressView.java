/*
 * Draws a row of fixed-width vertical bars whose heights come from an amplitude array. The leading
 * share of bars, set by a 0–100 progress value, uses one paint and the rest use another. setWave
 * stores the amplitudes and clears the cached bar heights. onDraw rebuilds that cache when it is
 * empty or when the bar count changes with the width, then paints. Bar width, gap and both colours
 * are read from resources once, in init.
 */
package com.raldator.android.views.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.R;

public class AudioProgressView extends View {
    /**
     * Raw amplitudes as given to setWave; onDraw samples them down to one value per bar.
     */
    private int[] amplitudes;
    private int waveWidth;
    private int waveSepWidth;

    private Paint activePaint;
    private Paint inactivePaint;
    private int progress;

    /**
     * Pixel height per bar, cached between draws; null forces onDraw to rebuild it.
     */
    private int[] barHeights;

    public AudioProgressView(Context context) {
        super(context);
        activePaint = new Paint();
        inactivePaint = new Paint();
        progress = 0;
        init(context, null, 0);
    }

    public AudioProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint = new Paint();
        inactivePaint = new Paint();
        progress = 0;
        init(context, attrs, 0);
    }

    public AudioProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activePaint = new Paint();
        inactivePaint = new Paint();
        progress = 0;
        init(context, attrs, defStyle);
    }

    /**
     * Both Paint objects must already exist when this runs, which is why each constructor creates
     * them first.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        waveSepWidth = getResources().getDimensionPixelSize(R.dimen.audio_wave_sep_width);
        waveWidth = getResources().getDimensionPixelSize(R.dimen.audio_wave_width);

        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(getResources().getColor(R.color.audio_progress_active));

        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(getResources().getColor(R.color.audio_progress_no_active));
    }

    public void setWave(int[] amplitudes) {
        this.amplitudes = amplitudes;
        // Dropping the cache makes the next draw resample the new amplitudes even when the width
        // has not changed.
        barHeights = null;
        invalidate();
    }

    /**
     * Clamps to 0..100, so 130 becomes 100 and -5 becomes 0, then redraws only if the stored value
     * changes under the rule below.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        else if (progress > 100) {
            progress = 100;
        }
        if (this.progress == progress) {
            return;
        }

        // progress only moves backwards after it has reached the end
        if (progress >= this.progress || this.progress == 100) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // One slot is a bar plus its gap: width 100 with waveWidth 6 and waveSepWidth 4 gives 10
        // bars. A width under one slot gives 0 bars, so every loop below is skipped.
        int barCount = (width / (waveSepWidth + waveWidth));
        int barWidth = waveWidth;

        if (barHeights == null || barHeights.length != barCount) {
            barHeights = new int[barCount];

            // With no amplitudes, every bar gets the minimum height, equal to the bar width.
            if (amplitudes == null || amplitudes.length == 0) {
                for (int i = 0; i < barCount; i++) {
                    barHeights[i] = barWidth;
                }
            } else {
                int maxAmp = 0;

                for (int i = 0; i < barCount; i++) {
                    // Rounds down to the nearest earlier sample: 10 amplitudes over 4 bars pick
                    // indices 0, 2, 5 and 7.
                    int index = (i * amplitudes.length) / barCount;
                    if (index >= amplitudes.length) {
                        barHeights[i] = amplitudes[amplitudes.length - 1];
                        if (barHeights[i] > maxAmp) {
                            maxAmp = barHeights[i];
                        }
                    } else {
                        barHeights[i] = amplitudes[index];
                        if (barHeights[i] > maxAmp) {
                            maxAmp = barHeights[i];
                        }
                    }
                }

                for (int i = 0; i < barCount; i++) {
                    // The raw sampled value is compared with the bar width in pixels. Values below
                    // it get that minimum height. The rest are scaled so the largest sample fills
                    // the view height, e.g. 100 with maxAmp 200 and height 60 becomes 30.
                    if (barHeights[i] < barWidth) {
                        barHeights[i] = barWidth;
                    } else {
                        barHeights[i] = barHeights[i] * height / maxAmp;
                    }
                }

            }
        }

        // Integer division rounds down: progress 50 over 9 bars colours 4 bars as active.
        int activeCount = progress * barCount / 100;

        int progressBarCount = activeCount;
        for (int i = 0; i < barCount; i++) {
            int left = i * (waveSepWidth + waveWidth);
            // Centres each bar vertically, so a 30-pixel bar in a 60-pixel view starts at 15.
            int top = (height - barHeights[i]) / 2;
            if (i < progressBarCount) {
                canvas.drawRect(left, top, left + barWidth, top + barHeights[i], activePaint);
            } else {
                canvas.drawRect(left, top, left + barWidth, top + barHeights[i], inactivePaint);
            }
        }
    }
}
