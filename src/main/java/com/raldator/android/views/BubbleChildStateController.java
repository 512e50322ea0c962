/*
 * Ties one bubble child's lifecycle to its anchor listener. Activation reports a frame update
 * after the base step, deactivation reports before it, and destruction reports the child as
 * hidden.
 */
package com.raldator.android.views;

class BubbleChildStateController extends HelperViewController {
  final ViewBubble.BubbleLayoutParams bubbleChild;

  BubbleChildStateController(final ViewBubble.BubbleLayoutParams bubbleChild, String name) {
    super(name);

    this.bubbleChild = bubbleChild;
  }

  @Override
  protected void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onActivate() {
    super.onActivate();

    if (bubbleChild.anchorListener != null) {
      bubbleChild.anchorListener.onFrameUpdated();
    }
  }

  @Override
  protected void onDeactivate() {
    if (bubbleChild.anchorListener != null) {
      bubbleChild.anchorListener.onBubbleDeactivated();
    }

    super.onDeactivate();
  }

  @Override
  protected void onDestroy() {
    ViewBubble.BubbleListener listener = bubbleChild.anchorListener;
    // The field is cleared before onHidden runs, so the listener is released and a repeated
    // destroy finds nothing to notify.
    bubbleChild.anchorListener = null;

    if (listener != null) {
      listener.onHidden();
    }

    super.onDestroy();
  }
}
