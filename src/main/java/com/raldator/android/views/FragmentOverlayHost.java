/*
 * Gives CustomViewChromeClient its view context from a BaseFragment. It reports whether the
 * fragment is activated and finds the root and main-content views by id inside the fragment's
 * view, looking them up again on every call.
 */
package com.raldator.android.views;

import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.app.BaseFragment;

public class FragmentOverlayHost extends CustomViewChromeClient {
  private final BaseFragment fragment;
  public FragmentOverlayHost(BaseFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  protected boolean isViewActivated() {
    return fragment.isActivated();
  }

  /**
   * Returns null when fragment_root is missing or not a ViewGroup. getView() itself is not
   * null-checked here, unlike getMainView.
   */
  @Override
  protected ViewGroup getRootView() {
    View frame = fragment.getView();
    frame = frame.findViewById(R.id.fragment_root);
    if (frame instanceof ViewGroup) {
      return (ViewGroup)frame;
    }
    return null;
  }

  @Override
  protected View getMainView() {
    View fragmentView = fragment.getView();
    // Returns null before the fragment has a view, or when the id is not found.
    return fragmentView != null ? fragmentView.findViewById(R.id.fragment_root_content) : null;
  }
}
