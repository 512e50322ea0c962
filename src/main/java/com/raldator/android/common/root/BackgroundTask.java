package com.raldator.android.common.root;

import android.os.Handler;
import android.os.Looper;

import com.raldator.common.root.Action;

import java.util.concurrent.Executor;

/**
 * Work run on an executor, whose result is handed to onPostExecute on the main thread unless the
 * task was canceled first.
 */
public abstract class BackgroundTask<Params, Progress, Result> implements Action {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean canceled;

    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPostExecute(TaskResult<Result> result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /** Hands progress from the background work to onProgressUpdate on the main thread. */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        mainHandler.post(() -> {
            // Progress that was already posted is dropped if the task is canceled before it runs.
            if (!canceled) {
                onProgressUpdate(values);
            }
        });
    }

    /** Starts the task with no parameters. */
    public final BackgroundTask<Params, Progress, Result> execute(Executor executor) {
        // doInBackground then gets a null array, not an empty one.
        return execute(executor, (Params[]) null);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Executor executor, final Params... params) {
        executor.execute(() -> {
            final TaskResult<Result> result = new TaskResult<>();
            // Cancelling before the work starts skips doInBackground. Cancelling during it doesn't
            // stop it; it only drops the result.
            if (!canceled) {
                try {
                    result.value = doInBackground(params);
                } catch (Exception e) {
                    // A thrown Exception ends up in result.error and value stays unset. Errors
                    // that are not Exceptions are not caught.
                    result.error = e;
                }
            }
            mainHandler.post(() -> {
                // Checked again on the main thread, so a cancel from the main thread before
                // delivery always prevents onPostExecute.
                if (!canceled) {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }

    public void cancel() {
        canceled = true;
    }

    /** Running the task as an Action cancels it. */
    @Override
    public void run() {
        cancel();
    }

    public final boolean isCanceled() {
        return canceled;
    }
}
