/*
 * Receives the result of the link viewer's image request. It stores the image, clears the owner's
 * pending request, logs any non-success code, then refreshes visibility and tries to activate
 * content. Calls with a null completion code return before touching the owner.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class TagDataCallback implements com.raldator.common.root.Sender {

  final TagChildLinkViewer2 owner;

  TagDataCallback(TagChildLinkViewer2 owner) {
    this.owner = owner;
  }

  @Override
  public void send(TLRequestCompletion code, Response response) {

    /* Ignore callbacks without a completion code. */
    if (code == null) {
      return;
    }

    // The response is stored even when the code reports a failure, so setImageData must cope with
    // failed responses.
    owner.setImageData(response);

    /* Consume local state. */
    owner.imageRequest = null;

    /* Report errors. */
    if (code != TLRequestCompletion.SUCCESS) {
      TLALogger.debug("TagChildLinkViewerV2::scheduleGettingImage::onData: code=" + code);
    }

    owner.updateViewVisibility();

    /* Try to activate the content. */
    owner.tryActivateContent();
  }
}
