package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.lang.ref.WeakReference;

/**
 * A fragment's callback that holds its owner weakly: each response goes to safeHandleCallback
 * while the owner lives, and is dropped once it is gone.
 */
abstract class CallbackBase<T> implements Sender {

	/**
	 * Held weakly so a pending request never keeps an owner that is gone alive.
	 */
	private final WeakReference<T> owner;

	CallbackBase(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	T getOwner() {
		return owner.get();
	}

	@Override
	public void send(TLRequestCompletion completion, Response response) {
		// Read once into a local, so the owner cannot be collected between the check and the call.
		T owner = getOwner();
		if (owner != null)
			safeHandleCallback(owner, response);
	}

	protected abstract void safeHandleCallback(T owner, Response future);
}
