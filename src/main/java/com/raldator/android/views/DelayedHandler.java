/*
 * Android Handler bound to one HelperViewWebScene. What 1 drops any other queued 1 messages and
 * dismisses the scene's host, and what 2 turns the host's loading state off. Both act only while
 * the host is activated, and any other code goes to the base Handler.
 */
package com.raldator.android.views;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class DelayedHandler extends Handler {
		final HelperViewWebScene webScene;

		DelayedHandler(HelperViewWebScene webScene) {
			this.webScene = webScene;
		}

		@Override
		public void handleMessage(Message msg) {
			TLALogger.debug("HelperViewWebScene::mHandlerDelayed::handleMessage: [" + webScene.instanceId + "] msg=" + msg.what);

			final boolean handled;

			switch (msg.what) {
			case 1:
				removeMessages(1);

				if (webScene.host.isActivated()) {
					webScene.host.dismiss();
				}

				handled = true;
				break;
			case 2:
				removeMessages(2);

				if (webScene.host.isActivated()) {
					webScene.host.setLoading(false);
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
			}

			if (!handled) {
				super.handleMessage(msg);
			}
		}
	}
