/*
 * Receives network results for one entry of a NubbinProviderImpl. Each response is applied to the
 * entry. Once a completion code arrives, the entry is marked no longer loading and loadFailed, and
 * the provider checks whether any load is still pending.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class NubbinLoadListener implements Sender {
  final NubbinProviderImpl provider;
  final NubbinProviderImpl.NubbinEntry entry;

  NubbinLoadListener(NubbinProviderImpl provider,
                     NubbinProviderImpl.NubbinEntry entry) {
    this.provider = provider;
    this.entry = entry;
  }

  @Override
  public void send(TLRequestCompletion code, Response response) {
    // Responses that arrive before completion may be partial. applyResponse ignores anything
    // incomplete.
    entry.applyResponse(response);

    if (code != null) {
      TLALogger.debug("NubbinProviderImpl::start: code=" + code + " [" + entry + "]");
      entry.loadRequest = null;
      // Any non-null code sets loadFailed, which stops loadNubbins from requesting this entry
      // again.
      entry.loadFailed = true;
      provider.onItemLoadingCompleted();
    }
  }
}
