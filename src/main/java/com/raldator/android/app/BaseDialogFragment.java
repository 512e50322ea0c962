/*
 * Empty DialogFragment subclass that gives dialog fragments a common base type.
 */
package com.raldator.android.app;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
