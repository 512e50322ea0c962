/*
 * Turns drag and fling gestures into viewport moves for the image viewer. A down event starts
 * touch tracking, and the first scroll of a touch marks it as scrolling unless another action was
 * already set. Only a scrolling touch may fling. Scroll distances are damped past the content
 * bounds before the viewport moves, edge effects are pulled, and a redraw is posted when either
 * changes.
 */
package com.raldator.android.views;

import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.raldator.android.common.root.TLALogger;

class ViewImageViewerGestureListener extends GestureDetector.SimpleOnGestureListener {
  final ViewImageViewer viewer;

  ViewImageViewerGestureListener(ViewImageViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true marks the down event as handled.
    viewer.touchData.beginTouch(e);

    return true;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    // Double taps are consumed without any effect.
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (!viewer.viewport.isValid()) {
      return true;
    }

    if (viewer.touchData.action == null) {
      viewer.touchData.action = ViewImageViewer.TouchAction.SCROLLING;
    }

    // While a fling is running and the image is not zoomed in, drags are consumed without moving.
    if (!viewer.scroller.isFinished() && !viewer.isZoomedIn()) {
      return true;
    }

    boolean horizontal = viewer.viewport.canScrollHorizontally();
    boolean vertical = viewer.viewport.canScrollVertically();

    if (!(horizontal || vertical)) {
      return true;
    }

    // These flags are computed from the position before this move and are passed to the edge
    // effects below.
    boolean outsideHorizontalBounds = horizontal &&
      (viewer.viewport.positionX > viewer.viewport.bounds.left ||
         viewer.viewport.positionX < viewer.viewport.bounds.right);
    boolean outsideVerticalBounds = vertical &&
      (viewer.viewport.positionY > viewer.viewport.bounds.top ||
         viewer.viewport.positionY < viewer.viewport.bounds.bottom);

    // Past the bounds, scrolling further out is damped, and stopped beyond the overscroll bounds.
    if (!viewer.viewport.isAnimating()) {
      if (horizontal) {
        if (viewer.viewport.positionX < viewer.viewport.bounds.left) {
          if (viewer.viewport.positionX < viewer.viewport.overscrollBounds.left) {
            distanceX = (distanceX < 0) ? 0 : distanceX;
          } else {
            // Between the bounds and the overscroll bounds, an outward drag is divided by 1 + 5 ×
            // the share of overscroll already used. For example, bounds.left 0, overscroll left
            // -100 and position -50 give a divisor of 3.5, turning -7 into -2. Past the overscroll
            // bound, outward drags become 0. Inward drags pass through unchanged.
            distanceX = (distanceX < 0) ? (distanceX / (1 + (viewer.viewport.bounds.left - viewer.viewport.positionX) / (viewer.viewport.bounds.left - viewer.viewport.overscrollBounds.left) * 5)) : distanceX;
          }
        } else if (viewer.viewport.positionX > viewer.viewport.bounds.right) {
          if (viewer.viewport.positionX > viewer.viewport.overscrollBounds.right) {
            distanceX = (distanceX > 0) ? 0 : distanceX;
          } else {
            distanceX = (distanceX > 0) ? (distanceX / (1 + (viewer.viewport.positionX - viewer.viewport.bounds.right) / (viewer.viewport.overscrollBounds.right - viewer.viewport.bounds.right) * 5)) : distanceX;
          }
        }
      }

      if (vertical) {
        if (viewer.viewport.positionY < viewer.viewport.bounds.top) {
          if (viewer.viewport.positionY < viewer.viewport.overscrollBounds.top) {
            distanceY = (distanceY < 0) ? 0 : distanceY;
          } else {
            distanceY = (distanceY < 0) ? (distanceY / (1 + (viewer.viewport.bounds.top - viewer.viewport.positionY) / (viewer.viewport.bounds.top - viewer.viewport.overscrollBounds.top) * 5)) : distanceY;
          }
        } else if (viewer.viewport.positionY > viewer.viewport.bounds.bottom) {
          if (viewer.viewport.positionY > viewer.viewport.overscrollBounds.bottom) {
            distanceY = (distanceY > 0) ? 0 : distanceY;
          } else {
            distanceY = (distanceY > 0) ? (distanceY / (1 + (viewer.viewport.positionY - viewer.viewport.bounds.bottom) / (viewer.viewport.overscrollBounds.bottom - viewer.viewport.bounds.bottom) * 5)) : distanceY;
          }
        }
      }
    }

    // The detector's distance is added as is, so a positive distanceX increases positionX.
    float nextX = viewer.viewport.positionX + (horizontal ? distanceX : 0);
    float nextY = viewer.viewport.positionY + (vertical ? distanceY : 0);

    boolean moved = viewer.viewport.moveTo(nextX, nextY);

    // The compound |= evaluates pull even when the viewport already moved, so edge effects update
    // on every scroll that reaches this point.
    moved |= viewer.edgeEffects.pull(
      outsideHorizontalBounds,
        outsideVerticalBounds,
        nextX,
        nextY,
        viewer.viewport.bounds,
        viewer.viewport.contentWidth,
        viewer.viewport.contentHeight);

    if (moved) {
      ViewCompat.postInvalidateOnAnimation(viewer);
    }

    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (viewer.touchData.inProgress && viewer.touchData.action == ViewImageViewer.TouchAction.SCROLLING) {
      // Fling velocities follow the finger, while scroll distances have the opposite sign.
      // Negating the velocities matches the position direction used above; the cast to int
      // truncates them.
      viewer.fling((int) (-velocityX), (int) (-velocityY));
    } else {
      TLALogger.debug("ViewImageViewer::mGestureListener::onFling: ignore fling: " + viewer.touchData);
    }

    return true;
  }
}
