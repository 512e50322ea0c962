/*
 * Turns pinch gestures into zoom steps for the image viewer, scaling by the ratio of the current
 * finger span to the previous one. The focus point is kept fixed on screen by converting it to
 * content coordinates before the scale changes and back afterwards.
 */
package com.raldator.android.views;

import android.support.v4.view.ViewCompat;
import android.view.ScaleGestureDetector;

import com.raldator.android.math.RoundType;

class ViewImageViewerScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
  final ViewImageViewer viewer;

  private float lastSpan;

  ViewImageViewerScaleListener(ViewImageViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    lastSpan = detector.getCurrentSpan();

    return true;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    boolean scaled = false;
    float spanX = detector.getCurrentSpan();

    if (viewer.viewport.isValid()) {
      if (viewer.touchData.action == null) {
        viewer.touchData.action = ViewImageViewer.TouchAction.ZOOMING;
      }

      // Both spans must be positive so that the ratio is defined, and the rounded focus must fall
      // inside viewRect.
      if (viewer.viewport.canZoom() && !(lastSpan <= 0 || spanX <= 0)) {
        float x = detector.getFocusX();
        float y = detector.getFocusY();

        if (viewer.viewRect.contains(RoundType.ROUND.apply(x), RoundType.ROUND.apply(y))) {
          viewer.zoomAnimator.anchor.x = x - viewer.viewRect.left;
          viewer.zoomAnimator.anchor.y = y - viewer.viewRect.top;

          // Anchor position in content coordinates, so that it stays under the focus point.
          float anchorX = ViewImageViewer.scaleFloat(viewer.zoomAnimator.anchor.x + viewer.viewport.positionX, viewer.viewport.scale, 10000);
          float anchorY = ViewImageViewer.scaleFloat(viewer.zoomAnimator.anchor.y + viewer.viewport.positionY, viewer.viewport.scale, 10000);

          // The new scale is the old one times the span ratio, rounded. For example, 10000 with
          // spans 200 then 220 gives 11000. The viewport moves only when applyScale accepts the
          // new scale.
          if (viewer.applyScale(Math.round(viewer.viewport.scale * spanX / lastSpan))) {
            viewer.viewport.moveTo(
              ViewImageViewer.scaleFloat(anchorX, 10000, viewer.viewport.scale) - viewer.zoomAnimator.anchor.x,
                ViewImageViewer.scaleFloat(anchorY, 10000, viewer.viewport.scale) - viewer.zoomAnimator.anchor.y);

            scaled = true;
          }
        }
      }
    }

    // The span is recorded even when nothing scaled, so the next ratio is relative to the latest
    // event.
    lastSpan = spanX;

    if (scaled) {
      ViewCompat.postInvalidateOnAnimation(viewer);
    }

    return true;
  }
}
