/*
 * Passes the log-saving callback on to FeedbackDataTask: it stores the saved log file in the
 * task's result and completes the task with notification.
 */
package com.raldator.android.login;

import com.raldator.android.common.root.TLALogger;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;

class FeedbackDataListener implements Sender {

    final HelperFeedbackEmail.FeedbackDataTask task;

    FeedbackDataListener(HelperFeedbackEmail.FeedbackDataTask feedbackDataTask) {
        task = feedbackDataTask;
    }

    @Override
    public void send(TLRequestCompletion code, Response response) {

        TLALogger.debug("HelperFeedbackEmail::TaskPrepareData::start::onData: code=" + code + " has.d=" + Response.isComplete(response));

        // Cleared before finish so that finish does not run the saveLogs handle once saving has
        // already ended.
        task.task = null;

        final Response file = Response.castTo(File.class, response);

        // A missing or non-File payload leaves file null, which finish reports as failure.
        task.result.file = (File) Response.payloadOf(file);

        task.finish(task.result.file != null, task.result, true);
    }
}
