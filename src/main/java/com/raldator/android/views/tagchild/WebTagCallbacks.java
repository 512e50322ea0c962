/*
 * Adapter that lets the web tag helper reach the link viewer. Each call is forwarded through the
 * controller to its owning TagChildLinkViewer2, except isActivated, which the controller answers
 * itself. Content-ready and page-loaded events both refresh view visibility.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.views.HelperViewWebTag;

class WebTagCallbacks implements HelperViewWebTag.WebTagHost {
  final TagChildLinkViewer2.WebTagController owner;

  WebTagCallbacks(TagChildLinkViewer2.WebTagController owner) {
    this.owner = owner;
  }

  @Override
  public TLAApplication getApplication() {
    return owner.owner.getApp();
  }
  @Override
  public boolean isActivated() {
    return owner.isActivated();
  }
  @Override
  public void onContentReady() {
    owner.owner.updateViewVisibility();
  }
  @Override
  public void showUri(String uri) {
    owner.owner.showUri(uri);
  }
  @Override
  public void onBackPressed() {
    // Back presses and host resumes both recompute the web tag size with the same true argument.
    owner.owner.updateWebTagSize(true);
  }
  @Override
  public void onResumeHost() {
    owner.owner.updateWebTagSize(true);
  }

  @Override
  public void onPageLoaded() {
    owner.owner.updateViewVisibility();
  }
}
