/*
 * Turns an element's float invalidation area into an integer dirty rectangle on the bubble, and
 * supplies the bubble's resources.
 */
package com.raldator.android.views;

import android.content.res.Resources;

import com.raldator.android.math.RoundType;

class ViewBubbleBoundsListener implements ViewElement.ViewElementHost {
  final ViewBubble bubble;

  ViewBubbleBoundsListener(ViewBubble bubble) {
    this.bubble = bubble;
  }

  @Override
  public void invalidateElement(ViewElement element, float l, float t, float r, float b) {
    // Rounds outward, with r and b added to l and t. For example, l 10.4, t 5.6, r 20.2 and b 3.1
    // give 10, 5, 31, 9. Empty results are skipped.
    int left = RoundType.FLOOR.apply(l);
    int top = RoundType.FLOOR.apply(t);
    int right = RoundType.CEIL.apply(l + r);
    int bottom = RoundType.CEIL.apply(t + b);

    if (left >= right || top >= bottom) {
      return;
    }

    bubble.invalidate(left, top, right, bottom);
  }

  @Override
  public Resources getResources() {
    return bubble.getResources();
  }
}
