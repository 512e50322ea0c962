package com.raldator.android.views;

import android.content.res.Resources;
import android.graphics.Canvas;

import com.raldator.common.root.LogFormat;

/**
 * Represents an UI element to be drawn via a custom view compositor.
 */
public abstract class ViewElement {
    /** Current X position of the item. */
    public float left;

    /** Current Y position of the item. */
    public float top;

    /** Current width of the item. */
    public float width;

    /** Current height of the item. */
    public float height;

    /** The current visibility. */
    protected boolean visible = true;

    /**
     * May be null; notifications are then dropped.
     */
    public ViewElementHost host;

    public ViewElement(ViewElementHost host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return "{l:" + LogFormat.formatFloat(left) + ", t:" + LogFormat.formatFloat(top) + ", w:" + LogFormat.formatFloat(width) + ", h:" + LogFormat.formatFloat(height) + "}";
    }

    /**
     * Updates bounds; returns whether anything changed. With notify, both old and new areas are
     * invalidated.
     */
    public final boolean setBounds(float l, float t, float w, float h, boolean notify) {
        boolean lmt = left != l || top != t;
        boolean whc = width != w || height != h;
        boolean changed = lmt || whc;

        if (changed) {
            if (notify) {
                // Invalidate the old area before the fields change.
                notifyChanged();
            }

            left = l;
            top = t;
            width = w;
            height = h;

            if (whc) {
                // Only size changes trigger the resize hook, not pure moves.
                onElementSizeChanged();
            }

            if (notify) {
                notifyChanged();
            }
        }

        return changed;
    }

    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    /**
     * Renders the item into the given canvas at its own position.
     *
     * @param canvas The canvas to render into.
     */
    public final void draw(Canvas canvas) {
        drawAt(canvas, left, top, 1f);
    }

    public final void drawAt(Canvas canvas, float left, float top, float opacity) {
        // Hidden or zero-sized elements draw nothing.
        if (!visible || isEmpty()) {
            return;
        }

        drawElement(canvas, left, top, opacity);
    }

    protected abstract void drawElement(Canvas canvas, float left, float top, float opacity);


    public interface ViewElementListener {
        void onElementAnimationEnd(ViewElement element);
    }

    public interface ViewElementHost {
        void invalidateElement(ViewElement element, float left, float top, float width, float height);
        Resources getResources();
    }

    protected void onElementSizeChanged() {
    }

    /**
     * No invalidation without a host, when hidden, or for zero or negative size.
     */
    public final void notifyChanged() {
        if (host != null && visible && !isEmpty()) {
            dispatchChange();
        }
    }

    protected void dispatchChange() {
        host.invalidateElement(this, left, top, width, height);
    }

    public final Resources getHostResources() {
        return host.getResources();
    }
}
