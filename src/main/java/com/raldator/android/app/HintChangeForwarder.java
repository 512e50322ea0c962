/*
 * Passes hint changes from the hint manager on to each live context registered with the
 * application that also implements the hint listener. A call that arrives off the main thread is
 * logged and not forwarded. Contexts are held through weak references, so ones that have been
 * collected are skipped. Nothing is forwarded while entities is null.
 */
package com.raldator.android.app;

import android.content.Context;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintManager;

import java.lang.ref.WeakReference;

class HintChangeForwarder implements HintManager.HintManagerListener {
    final TLAApplication application;

    HintChangeForwarder(final TLAApplication application) {
        this.application = application;
    }

    @Override
    public void onHintChanged(final Hint h) {
        // listeners are only notified on the main thread

        TLALogger.debug("TLAApplication::getMgrHints::onHintChanged: h=" + h);

        // Returns without forwarding when called off the main thread.
        if (!DeviceUtils.isMainThread())
            TLALogger.debug("TLAApplication::getMgrHints::onHintChanged: not main thread - h=" + h);
        else {
            if (application.entities != null) {
                Context ctx;
                for (WeakReference< Context > refCtx : application.entities) {
                    // A cleared reference gives null and is skipped, and so is a context that
                    // doesn't implement the listener.
                    if ((ctx = refCtx.get()) != null && ctx instanceof HintManager.HintManagerListener)
                        ((HintManager.HintManagerListener) ctx).onHintChanged(h);
                }
            }
        }
    }
}
