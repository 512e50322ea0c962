/*
 * Passes a bubble's lifecycle on to its children. Activating moves the children to ACTIVATED after
 * the base step, deactivating moves them back to CREATED before it, and destroying removes the
 * children before the base step.
 */
package com.raldator.android.views;

class BubbleStateController extends HelperViewController {
  final ViewBubble bubble;

  BubbleStateController(final ViewBubble bubble, String name) {
    super(name);

    this.bubble = bubble;
  }

  @Override
  protected void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onActivate() {
    super.onActivate();

    for (int i = 0; i < bubble.getChildCount(); i++) {
      ViewBubble.BubbleLayoutParams lp = bubble.getLayoutParamsAt(i);

      if (lp == null) {
        continue;
      }

      // Children are walked from index 0. Entries without layout params are skipped, and the walk
      // stops at the first child whose lifecycle is not alive, so later children are left
      // unchanged.
      if (!lp.lifecycle.isAlive()) {
        break;
      }

      lp.lifecycle.moveToState(State.ACTIVATED);
    }
  }

  @Override
  protected void onDeactivate() {
    for (int i = 0; i < bubble.getChildCount(); i++) {
      ViewBubble.BubbleLayoutParams lp = bubble.getLayoutParamsAt(i);

      if (lp == null) {
        continue;
      }

      if (!lp.lifecycle.isAlive()) {
        break;
      }

      lp.lifecycle.moveToState(State.CREATED);
    }

    super.onDeactivate();
  }

  @Override
  protected void onDestroy() {
    bubble.destroyChildren();

    super.onDestroy();
  }
}
