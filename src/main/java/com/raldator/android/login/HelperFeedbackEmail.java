/*
 * Prepares and sends support email. FeedbackDataTask asks the data provider to save logs;
 * FeedbackDataListener fills in the file and calls finish, which hands the FeedbackLogs to the
 * callback. send then builds an ACTION_SEND intent with device details, the user's text and the
 * log file as an attachment. Two helpers detect the support address in a message and underline it
 * for display.
 */
package com.raldator.android.login;

import com.raldator.android.common.root.TLALogger;
import static com.raldator.common.root.CommonUtils.emptyIfNull;
import static com.raldator.common.root.CommonUtils.isEmpty;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.root.Action;

import java.io.File;

public class HelperFeedbackEmail {

    public static class FeedbackLogs {

        File file;
        String text;
    }

    /**
     * Also acts as its own stop handle: run ends the task without notifying the callback.
     */
    public static class FeedbackDataTask implements Action {

        FeedbackLogs result;
        Action task;
        private FeedbackDataCallback listener;
        private final TLAApplication app;

        public interface FeedbackDataCallback {

            void onCompleted(boolean succ, FeedbackLogs result);
        }

        public FeedbackDataTask(FeedbackDataCallback cb, TLAApplication app) {
            listener = cb;
            this.app = app;
        }

        @Override
        public void run() {
            finish(false, null, false);
        }

        /**
         * Reads the listener before clearing it, so once any finish call has run, later calls
         * never notify. They only run a pending task if one is still set.
         */
        final void finish(boolean succ, FeedbackLogs result, boolean notify) {

            final FeedbackDataCallback callback = notify ? listener : null;

            listener = null;

            if (task != null) {
                task.run();
                task = null;
            }

            if (callback != null) {
                callback.onCompleted(succ, result);
            }
        }

        /**
         * Returns null when the data provider gives no handle, leaving result with only the text;
         * otherwise returns this so the caller can end it through run.
         */
        public Action start(String description) {

            result = new FeedbackLogs();
            result.text = description;

            task = app.getDataProvider().saveLogs(new FeedbackDataListener(this));

            return task != null ? this : null;
        }

        public FeedbackLogs getResult() {
            return result;
        }
    }

    public static final boolean isSupportEmail(@Nullable String email) {
        return !isEmpty(email) && email.contains("support@app.example");
    }

    public static final CharSequence underlineSupportEmail(@Nullable String email) {
        // Only when the support address is present is the whole message parsed as HTML, with the
        // address wrapped in u tags; otherwise the string comes back unchanged.
        return isSupportEmail(email) ? ViewUtils.fromHtmlSafe(email.replace("support@app.example", "<u>support@app.example</u>")) : email;
    }

    public static boolean send(@NonNull ActivityBase activity, @Nullable FeedbackLogs result) {

        TLALogger.debug("HelperFeedbackEmail::send: has.logs=" + (result != null && result.file != null));

        final TLAApplication app = activity.getTLAApplication();
        final Resources res = activity.getResources();

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});

        final String device = Build.MANUFACTURER + " " + Build.MODEL;
        final String api = Build.VERSION.RELEASE;

        intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.support_subject, app.getVersionName(), app.getVersionCode(), device, api));
        // A null result or null text becomes the empty string; non-empty text gets a trailing
        // newline before it goes into the body template.
        final String text = emptyIfNull(result != null ? result.text : null);
        intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.support_body, !isEmpty(text) ? text + "\n" : text));

        // Attaching the file is kept separate, so a failure there is only logged and the mail
        // still opens without the attachment.
        try {

            if (result != null && result.file != null) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result.file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

        } catch (Throwable t) {
            TLALogger.error("HelperFeedbackEmail::send: [logs] failed", t);
        }

        try {

            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // Returns false without rethrowing; only this missing-app case shows a toast.
            TLALogger.error("HelperFeedbackEmail::send: activity not found", e);
            Toast.makeText(app, res.getString(R.string.error_no_email_app), Toast.LENGTH_LONG).show();
            return false;
        } catch (Throwable t) {
            TLALogger.error("HelperFeedbackEmail::send: startActivity failed", t);
            return false;
        }

        TLALogger.debug("HelperFeedbackEmail::send: started activity with intent: " + intent + " extras: " + intent.getExtras());
        return true;
    }
}
