/*
 * Connects nubbin elements to the preshare viewer. Element invalidations become integer dirty
 * rectangles on the viewer, and resources, the image resolver and nubbin-change events are routed
 * to or from the viewer.
 */
package com.raldator.android.views;

import android.content.res.Resources;

import com.raldator.android.math.RoundType;

class PreshareElementHost implements NubbinElement.NubbinHost {
    final ViewScenePreshareViewer viewer;

    PreshareElementHost(ViewScenePreshareViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void invalidateElement(ViewElement element, float left, float top, float width, float height) {
        // Nothing is invalidated until the viewport is ready. Element coordinates are converted to
        // content space through the viewer's touch data.
        if (viewer.viewport.isReady()) {
            // Near edges are floored and far edges ceiled, so the rectangle covers every touched
            // pixel. For example, 10.4 to 20.2 becomes 10 to 21.
            int l = RoundType.FLOOR.apply(viewer.touchData.toContentX(left));
            int t = RoundType.FLOOR.apply(viewer.touchData.toContentY(top));
            int r = RoundType.CEIL.apply(viewer.touchData.toContentX(left + width));
            int b = RoundType.CEIL.apply(viewer.touchData.toContentY(top + height));

            // Empty rectangles and rectangles outside the content rect are dropped.
            if (l < r && t < b && viewer.contentRect.intersects(l, t, r, b)) {
                viewer.invalidate(l, t, r, b);
            }
        }
    }

    @Override
    public Resources getResources() {
        return viewer.getResources();
    }

    @Override
    public PointResolver getImageSource() {
        // Null when the viewer has no listener; updateImage then treats the image as unresolved.
        return viewer.listener != null ? viewer.listener.getPointResolver() : null;
    }

    @Override
    public void onNubbinChanged(NubbinElement nubbin) {
        // The cast limits this host to PreshareNubbin instances; any other NubbinElement would
        // throw ClassCastException.
        viewer.onNubbinChanged((ViewScenePreshareViewer.PreshareNubbin) nubbin);
    }
}
