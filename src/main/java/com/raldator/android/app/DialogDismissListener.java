/*
 * Forwards a dialog's dismiss event to its fragment, which runs the stored callback only if that
 * dialog is still the one it tracks.
 */
package com.raldator.android.app;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class DialogDismissListener implements DialogInterface.OnDismissListener {
	DialogDismissListener(BaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		TLALogger.debug("FragmentBase::showDialog::onDismiss: has.d=" + (dlg != null));
		fragment.onDialogDismissed(dlg);
	}

	final BaseFragment fragment;
}
