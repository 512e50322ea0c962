/*
 * Reports the list fragment's list view to itself as an available focusable view through
 * ViewParent.focusableViewAvailable.
 */
package com.raldator.android.app;

class FocusRequestRunnable implements Runnable {
    FocusRequestRunnable(BaseFragment2 listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void run() {
        listFragment.listView.focusableViewAvailable(listFragment.listView);
    }

    final BaseFragment2 listFragment;
}
