/*
 * Fragment that shows a Dialog supplied through the static factory a and relays cancellation to an
 * optional listener.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.p;
import com.google.android.gms.common.internal.w;

public class d extends DialogFragment {
    private Dialog aj = null;
    private DialogInterface.OnCancelListener ak = null;

    public d() {
    }

    public static d a(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        d fragment = new d();
        Dialog dialogOrNull = (Dialog) w.a(dialog, "Cannot display null dialog");
        // Listeners already attached to the dialog are removed before the fragment stores it.
        dialogOrNull.setOnCancelListener(null);
        dialogOrNull.setOnDismissListener(null);
        fragment.aj = dialogOrNull;
        // A null listener leaves ak null, so onCancel then does nothing.
        if (cancelListener != null) {
            fragment.ak = cancelListener;
        }

        return fragment;
    }

    @Override
    public void a(p manager, String tag) {
        super.a(manager, tag);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // With no stored dialog, for example after the public no-argument constructor, b(false) is
        // called and null is still returned.
        if (this.aj == null) {
            this.b(false);
        }

        return this.aj;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.ak != null) {
            this.ak.onCancel(dialogInterface);
        }

    }
}
