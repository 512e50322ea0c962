/*
 * Builds the login error alert and manages its optional contact button. createDialog returns the
 * dialog, not yet shown, paired with an ErrorDialogController, or null. Once the dialog is shown,
 * the controller rewires the neutral button so a click starts log collection instead of closing
 * the dialog. The support email is sent when collection completes, or at once if it cannot start.
 * run tears the controller down and runs any pending FeedbackDataTask, which ends it without a
 * callback.
 */
package com.raldator.android.login;

import com.raldator.android.common.root.TLALogger;
import static com.raldator.common.root.CommonUtils.isEmpty;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.root.Action;

public class LoginErrorDialog {

    static class ErrorDialogController implements DialogInterface.OnShowListener, View.OnClickListener, Action {

        public final ActivityBase activity;
        public final HelperLogin.Code code;
        public AlertDialog dialog;
        Action task;
        /**
         * shown is set on the first onShow and dismissed by run; together with a non-null dialog
         * they decide isActive.
         */
        private boolean shown, dismissed;

        public ErrorDialogController(@NonNull ActivityBase activity, @Nullable HelperLogin.Code code) {
            this.activity = activity;
            this.code = code;
        }

        @Override
        public void run() {

            // Clearing dialog first makes isActive false, so clicks during teardown are ignored.
            dialog = null;

            // The field is cleared before the task runs, so it cannot be run twice.
            if (task != null) {
                final Action t = task;
                task = null;
                t.run();
            }

            dismissed = true;
        }

        @Override
        public void onShow(DialogInterface dialog) {

            // Prevents wiring the button again if the dialog is shown more than once.
            if (!shown) {

                shown = true;

                if (isActive() && HelperLogin.Code.hasBrief(code)) {

                    // A click listener set on the button view after showing replaces the default
                    // handler, so the neutral button no longer closes the dialog by itself.
                    ViewUtils.setClickListenerCompat(
                            this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL),
                            this);
                }
            }
        }

        @Override
        public void onClick(View v) {

            TLALogger.debug("DialogLoginError::Controller::onClick: code=" + code);

            boolean dismiss = false;

            if (!isActive()) {

                TLALogger.debug("DialogLoginError::Controller::onClick: not active");

            } else if (task != null) {

                // Clicks during log collection are ignored, so only one task runs at a time.
                TLALogger.debug("DialogLoginError::Controller::onClick: task is in progress");

            } else if (!HelperLogin.Code.hasBrief(code)) {

                TLALogger.debug("DialogLoginError::Controller::onClick: no brief");

                dismiss = true;

            } else {

                final HelperFeedbackEmail.FeedbackDataTask startTask = new HelperFeedbackEmail.FeedbackDataTask(new ErrorDialogDataListener(this), activity.getTLAApplication());
                // Stored so that run can end it and repeat clicks are ignored.
                task = startTask.start(activity.getString(code.mBrief));

                if (task != null) {
                    TLALogger.debug("DialogLoginError::Controller::onClick: started prepading data");
                } else {
                    TLALogger.debug("DialogLoginError::Controller::onClick: prepading data failed");
                    // With no task, the email goes out at once with only the text, and the dialog
                    // closes.
                    HelperFeedbackEmail.send(activity, startTask.getResult());
                    dismiss = true;
                }
            }

            if (dismiss) dismissIfActive();
        }

        private boolean isActive() {
            return dialog != null && shown && !dismissed;
        }

        private void dismissIfActive() {
            if (isActive()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Returns null when there is no fragment, the fragment is not activated, or the message is
     * empty.
     */
    public static Pair createDialog(String message, HelperLogin.Code code, BaseFragment sender) {

        AlertDialog dialog = null;
        final ErrorDialogController controller;

        if (sender == null) {
            TLALogger.debug("DialogLoginError::createDialog: no fragment");
            dialog = null;
            controller = null;
        } else if (!sender.isActivated()) {
            TLALogger.debug("DialogLoginError::createDialog: fragment not activated");
            dialog = null;
            controller = null;
        } else if (isEmpty(message)) {
            TLALogger.debug("DialogLoginError::createDialog: no text");
            dialog = null;
            controller = null;
        } else {

            controller = new ErrorDialogController(sender.getAppActivity(), code);

            final AlertDialog.Builder builder = new AlertDialog.Builder(controller.activity);
            builder.setMessage(HelperFeedbackEmail.underlineSupportEmail(message));

            // A null listener keeps the default behaviour, which closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);

            // Uses the same condition onShow checks before wiring the button.
            if (HelperLogin.Code.hasBrief(code)) {
                builder.setNeutralButton(R.string.settings_item_contact_us, null);
            }

            dialog = builder.create();

            controller.dialog = dialog;
            controller.dialog.setOnShowListener(controller);
        }

        return dialog != null ? new Pair(dialog, controller) : null;
    }
}
