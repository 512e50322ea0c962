package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.math.RoundType;

import java.util.ArrayList;

/**
 * Shows a scene before it is shared: its main image fitted into the view with the nubbins of its
 * tags on it. Dragging zooms in around the point first touched.
 */
public class ViewScenePreshareViewer extends View {

    /**
     * Keys of the Bundle that saveState writes and restoreState reads.
     */
    private static final String KEY_SCALE = "scale";
    private static final String KEY_OFFSET_X = "offset_x";
    private static final String KEY_OFFSET_Y = "offset_y";

    public interface Listener {
        /** @return the resolver for nubbin images, or null */
        PointResolver getPointResolver();
    }

    /** The nubbin of one tag; its coordinates are pixels of the fitted image. */
    static class PreshareNubbin extends NubbinElement {
        final LocalTag tag;

        PreshareNubbin(NubbinHost host, LocalTag tag) {
            super(host);
            this.tag = tag;
        }
    }

    /**
     * Scale is in ten-thousandths of the fitted size: 10000 shows the image as fitted, 20000 at
     * twice that, 40000 at the 4x maximum.
     */
    final class Viewport {
        // size of the fitted image, which contentRect holds
        public int width;
        public int height;
        // 10000 = the image fitted into the view
        public int scale = 10000;
        // where the scaled image starts, relative to contentRect
        public float offsetX;
        public float offsetY;

        public boolean isReady() {
            return imageMain != null;
        }

        public boolean hasSize() {
            return width > 0 && height > 0;
        }
    }

    /**
     * Holds the touch-down point, so that setScale can keep the same image point under the finger
     * while zooming.
     */
    final class TouchData {
        // the touch-down point in fitted-image coordinates, and in view coordinates
        private final PointF anchor = new PointF();
        private final PointF anchorView = new PointF();

        public void onTouchDown(MotionEvent e) {
            anchorView.set(e.getX(), e.getY());
            anchor.set(toElementX(e.getX()), toElementY(e.getY()));
        }

        /** @return view x of fitted-image x */
        public float toContentX(float x) {
            // Example: left 10, offsetX -50, scale 20000 and x 30 give 10 - 50 + 60 = 20.
            return contentRect.left + viewport.offsetX + x * viewport.scale / 10000f;
        }

        /** @return view y of fitted-image y */
        public float toContentY(float y) {
            return contentRect.top + viewport.offsetY + y * viewport.scale / 10000f;
        }

        /**
         * Inverse of toContentX. The scale setters here keep the scale at 10000 or more, so the
         * division never sees zero.
         */
        float toElementX(float x) {
            return (x - contentRect.left - viewport.offsetX) * 10000f / viewport.scale;
        }

        float toElementY(float y) {
            return (y - contentRect.top - viewport.offsetY) * 10000f / viewport.scale;
        }
    }

    final Viewport viewport = new Viewport();
    final TouchData touchData = new TouchData();
    // where the fitted image is shown
    final Rect contentRect = new Rect();
    Listener listener;

    private Bitmap imageMain;
    private LocalScene scene;
    private final ArrayList<PreshareNubbin> nubbins = new ArrayList<PreshareNubbin>();
    private final NubbinElement.NubbinHost nubbinHost = new PreshareElementHost(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect imageRect = new Rect();
    private GestureDetector gestureDetector;

    public ViewScenePreshareViewer(Context context) {
        super(context);
        init(context);
    }

    public ViewScenePreshareViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewScenePreshareViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new PreshareGestureListener(this));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Bitmap getImageMain() {
        return imageMain;
    }

    public void setImageMain(Bitmap image) {
        imageMain = image;
        updateContentRect();
        invalidate();
    }

    /** Takes a new scene; its nubbins come with createNubbins. */
    public void setScene(LocalScene scene) {
        this.scene = scene;
        // Nubbins of the old scene would otherwise be drawn over the new image until createNubbins
        // runs.
        nubbins.clear();
        invalidate();
    }

    /** Creates a nubbin for each tag of the scene that is not being removed. */
    public void createNubbins() {
        nubbins.clear();

        if (scene != null) {
            float pivot = getResources().getDimension(R.dimen.nubbin_width_frame);

            for (LocalTag tag : scene.tags) {
                // Tags in either removal state get no nubbin.
                if (tag.state != LocalTag.StateEditor.TO_REMOVE && tag.state != LocalTag.StateEditor.REMOVED) {
                    PreshareNubbin nubbin = new PreshareNubbin(nubbinHost, tag);
                    nubbin.setImage(tag.nubbin, tag.designType != null ? tag.designType.mNubbin : null, false);
                    nubbin.setExtended(true, false);
                    nubbin.setPivot(pivot, pivot);
                    nubbins.add(nubbin);
                    // Uses the viewport size at this moment. If the image is not fitted yet the
                    // size is 0, and updateContentRect lays the nubbin out again later.
                    layoutNubbin(nubbin);
                }
            }
        }

        invalidate();
    }

    /** A nubbin's image changed size: it is placed again. */
    void onNubbinChanged(PreshareNubbin nubbin) {
        layoutNubbin(nubbin);
        invalidate();
    }

    /** Centres the nubbin on its tag; natural sizes are relative to a 36-unit frame. */
    private void layoutNubbin(PreshareNubbin nubbin) {
        float frame = getResources().getDimension(R.dimen.nubbin_width_frame);
        PointF size = nubbin.getNaturalSize();
        float w = frame;
        float h = frame;

        // A missing or non-positive natural size gives a square of one frame.
        if (size != null && size.x > 0 && size.y > 0) {
            // Example: a natural size of 72 x 36 with a 48 px frame gives 96 x 48.
            w = size.x * frame / 36f;
            h = size.y * frame / 36f;
        }

        // Tag bounds are taken as fractions of the image. A centre of 0.5 on a 600 px wide fit
        // gives x 300.
        float x = nubbin.tag.bounds.centerX() * viewport.width;
        float y = nubbin.tag.bounds.centerY() * viewport.height;
        nubbin.setBounds(x - w / 2, y - h / 2, w, h, false);
    }

    /**
     * Zooms around the touch-down point, from 1 to 4 times the fitted size; the image keeps
     * covering the content area.
     *
     * @return whether the scale changed
     */
    public boolean setScale(int scale) {
        scale = Math.max(10000, Math.min(scale, 40000));

        if (scale == viewport.scale) {
            return false;
        }

        viewport.scale = scale;
        // Solves anchorView = contentRect + offset + anchor * s for offset. Example: anchor x 100,
        // touch 100 px into contentRect, scale 20000 gives offset 100 - 200 = -100.
        viewport.offsetX = touchData.anchorView.x - contentRect.left - touchData.anchor.x * scale / 10000f;
        viewport.offsetY = touchData.anchorView.y - contentRect.top - touchData.anchor.y * scale / 10000f;
        // Near an edge the clamp wins, so the anchor can drift off the finger.
        clampOffset();
        return true;
    }

    private void clampOffset() {
        float s = viewport.scale / 10000f;
        // Offset stays within [width - width * s, 0]. At width 400 and s 2 that is -400..0; at s
        // 1, or width 0, it is 0. This keeps the image covering contentRect.
        viewport.offsetX = Math.max(viewport.width - viewport.width * s, Math.min(viewport.offsetX, 0));
        viewport.offsetY = Math.max(viewport.height - viewport.height * s, Math.min(viewport.offsetY, 0));
    }

    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putInt(KEY_SCALE, viewport.scale);
        state.putFloat(KEY_OFFSET_X, viewport.offsetX);
        state.putFloat(KEY_OFFSET_Y, viewport.offsetY);
        return state;
    }

    /** A null state shows the whole image again. */
    public void restoreState(Parcelable state) {
        // A null or non-Bundle state reads as empty: scale 10000 and offsets 0.
        Bundle bundle = state instanceof Bundle ? (Bundle) state : new Bundle();
        viewport.scale = Math.max(10000, Math.min(bundle.getInt(KEY_SCALE, 10000), 40000));
        viewport.offsetX = bundle.getFloat(KEY_OFFSET_X);
        viewport.offsetY = bundle.getFloat(KEY_OFFSET_Y);
        // With no size yet, the range is 0..0, so a saved offset is reset to 0.
        clampOffset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Always true, so the move and up events of the gesture keep reaching the detector.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
    }

    /** Fits the image into the view, centred. */
    private void updateContentRect() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();

        // No image or no room leaves the viewport size at 0, and onDraw then draws nothing.
        if (imageMain == null || w <= 0 || h <= 0) {
            contentRect.setEmpty();
        } else {
            // Example: a 200 x 100 image in 400 x 400 gives fit 2 and 400 x 200, placed 100 px
            // down from the top padding.
            float fit = Math.min((float) w / imageMain.getWidth(), (float) h / imageMain.getHeight());
            int cw = RoundType.ROUND.apply(imageMain.getWidth() * fit);
            int ch = RoundType.ROUND.apply(imageMain.getHeight() * fit);
            int left = getPaddingLeft() + (w - cw) / 2;
            int top = getPaddingTop() + (h - ch) / 2;
            contentRect.set(left, top, left + cw, top + ch);
        }

        viewport.width = contentRect.width();
        viewport.height = contentRect.height();
        // The allowed offset range depends on the size, so it is clamped again.
        clampOffset();

        // Nubbin positions scale with the fitted size.
        for (PreshareNubbin nubbin : nubbins) {
            layoutNubbin(nubbin);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!viewport.isReady() || !viewport.hasSize()) {
            return;
        }

        int sc = canvas.save();
        // Clipping keeps the zoomed image and the nubbins inside contentRect.
        canvas.clipRect(contentRect);
        canvas.translate(contentRect.left + viewport.offsetX, contentRect.top + viewport.offsetY);
        float s = viewport.scale / 10000f;
        // Translate before scale, so the nubbins, in fitted-image pixels, move and zoom exactly
        // like the bitmap.
        canvas.scale(s, s);
        imageRect.set(0, 0, viewport.width, viewport.height);
        // A null source draws the whole bitmap, stretched to the fitted size. The canvas applies
        // the zoom.
        canvas.drawBitmap(imageMain, null, imageRect, paint);

        for (PreshareNubbin nubbin : nubbins) {
            nubbin.draw(canvas);
        }

        canvas.restoreToCount(sc);
    }
}
