/*
 * Draws a fade colour over the whole view, with a filled play triangle centred on top. Colours are
 * read from resources when the view is built. setBtnColor swaps the triangle colour, and 0 falls
 * back to the resource colour. setBtnScale drops the cached path, so the next onDraw rebuilds it
 * at the new size.
 */
package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.R;

public class ViewVideoImageOverlay extends View {
    /**
     * Field initialisers run after the View super constructor, so getResources can already be used
     * here.
     */
    private final Colors colors = new Colors(getResources());
    private final Paints paints = new Paints(colors);

    private float btnScale = 1;
    /**
     * 0 means the resource play colour is used. This matches the initial paint colour, so
     * setBtnColor(0) on a new view changes nothing.
     */
    private int btnColor;

    private Path path;

    public ViewVideoImageOverlay(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ViewVideoImageOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewVideoImageOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setBtnScale(float scale) {
        if (btnScale != scale) {
            btnScale = scale;
            path = null;
            invalidate();
        }
    }

    public void setBtnColor(int color) {
        if (btnColor != color) {
            btnColor = color;
            paints.playPaint.setColor(btnColor != 0 ? btnColor : colors.playColor);
            invalidate();
        }
    }

    //
    // Helpers
    //

    @Override protected void onDraw(Canvas canvas) {
        // drawPaint fills the whole clip with the fade colour before the triangle is drawn over
        // it.
        canvas.drawPaint(paints.fadePaint);

        if (path == null) {
            buildPath();
        }

        // Translating to the centre lets the path use centre-relative coordinates. restoreToCount
        // undoes the translation even if drawing throws.
        int saved = canvas.save();
        try {
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawPath(path, paints.playPaint);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

    }

    private void buildPath() {
        // Play triangle outline as x/y pairs around the view centre
        final float[] points = new float[] { -4.75f, 8.5f, -4.75f, -8.5f, 9.97f, 0, -4.75f, 8.5f };

        // The scale is clamped to the range 0.1 to 10. For example, a scale of 2 turns the first
        // point (-4.75, 8.5) into (-9.5, 17).
        final float scale = Math.min(Math.max(0.1f, btnScale), 10);
        path = new Path();
        path.moveTo(points[0] * scale, points[1] * scale);
        // The last pair repeats the first, so the lines close the outline.
        for (int idx = 2; idx < points.length; idx += 2) {
            path.lineTo(points[idx] * scale, points[idx+1] * scale);
        }
    }

    //
    // Data
    //

    private static class Colors {
        public int fadeColor, playColor;

        public Colors(Resources res) {
            fadeColor = res.getColor(R.color.tag_video_image_fade);
            playColor = res.getColor(R.color.tag_video_image_play);
        }
    }

    private static class Paints {
        public final Paint fadePaint, playPaint;

        public Paints(Colors colors) {
            // Both paints are created once per view, and setBtnColor changes playPaint in place.
            fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            fadePaint.setColor(colors.fadeColor);

            playPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            playPaint.setColor(colors.playColor);
            playPaint.setStyle(Paint.Style.FILL);
        }
    }
}
