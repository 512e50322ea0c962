/*
 * Saves the in-memory log text, plus the text of recent crash files, into one new file under the
 * app's external files directory, then reports that file to a Sender. The background step checks
 * storage and prepares a logs folder. It deletes log and crash files that are a day old or more,
 * and appends each remaining crash file to a buffer. It then writes a timestamped recent_logs file
 * that holds the gzip-compressed and then Base64-encoded content. onPostExecute turns a non-null
 * file into SUCCESS and anything else into ERROR_INTERNAL.
 */
package com.raldator.android.data.impl;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.ResponseBuffer;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

class SaveLogsTask extends BackgroundTask<Void, Void, File> {
    final DataProviderImpl owner;
    /**
     * Receives the completion and a Response wrapping the saved file, which is null on failure.
     */
    final Sender callback;

    SaveLogsTask(DataProviderImpl owner, Sender callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override protected File doInBackground(Void... params) throws IOException {
        if (!DeviceUtils.isStorageAvailable(true)) {
            TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: no storage mounted");
            // Returning null here makes onPostExecute report ERROR_INTERNAL.
            return null;
        }

        File logsDir = null;
        // getExternalFilesDir(null) returns null when shared storage is not available, and that
        // case also ends the task with null.
        final File externalRoot = owner.app.getExternalFilesDir(null);
        if (externalRoot == null) {
            TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: getExternalFilesDir returned null");
            return null;
        }

        logsDir = new File(externalRoot, "logs");
        // A plain file named logs would make mkdirs fail, so it is deleted first; if that delete
        // does not succeed, mkdirs below fails and the task returns null.
        if (logsDir.exists() && !logsDir.isDirectory()) {
            TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: not a directory [" + logsDir.getAbsolutePath() + "] - will delete");
            logsDir.delete();
        }
        if (!logsDir.exists()) {
            if (!logsDir.mkdirs()) {
                TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: mkdirs(" + logsDir.getAbsolutePath() + ") failed");
                return null;
            }
        }

        StringBuilder sb = new StringBuilder();

        // kill old stuff

        final long unixNow = System.currentTimeMillis();

        // 86400000 ms is 24 hours, so a file last modified 24 hours ago or earlier counts as old;
        // for example, one written 25 hours ago is deleted.
        final long tooOld = unixNow - 86400000L;
        // listFiles returns null on an I/O error, and then cleanup and crash collection are both
        // skipped.
        File[] files = logsDir.listFiles();

        if (files != null && files.length > 0) {
            byte[] data = null;
            for (File f : files) {
                if (f.isDirectory()) continue;

                final String fileName = f.getName();
                if (CommonUtils.isEmpty(fileName)) {
                    TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: warning: directory found[" + fileName + "]");
                    continue;
                }

                // Only names with the recent_logs_ or crash_ prefix are handled; any other file is
                // neither deleted nor read.
                if (!fileName.startsWith("recent_logs_") && !fileName.startsWith("crash_")) {
                    TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: warning: odd name found[" + fileName + "]");
                    continue;
                }

                // The age check runs before the crash check, so saved logs expire after a day too,
                // and old crash files are deleted without being appended.
                if (f.lastModified() <= tooOld) {
                    TLALogger.debug("DataProviderImpl::saveLogs::doInBackgroundOrFail: warning: old log found[" + fileName + "] - will delete");
                    f.delete();
                    continue;
                }

                // Only crash files are read into sb; a recent_logs file that is not old is kept
                // but not included.
                if (fileName.startsWith("crash_")) {
                    // add crashes to the recent logs
                    boolean readingOk = true;
                    InputStream stream = null;
                    ResponseBuffer readingData = null;
                    try {
                        // The buffer starts at the crash file's length, so a whole file fits
                        // without growing.
                        readingData = new ResponseBuffer((int)f.length());
                        stream = new FileInputStream(f);

                        if (data == null) {
                            // One 16 KiB read buffer is allocated on the first crash file and
                            // reused for every later one in this run.
                            data = new byte[16*1024];
                        }
                        int read;
                        while (true) {
                            try {
                                // read returns -1 at end of file, which goes to the else branch
                                // and ends the loop.
                                read = stream.read(data);
                                if (read > 0) {
                                    try {
                                        readingData.write(data, 0, read);
                                    } catch (Exception e) {
                                        // A failed write stops reading this file but keeps the
                                        // bytes read so far; readingOk marks the header as not ok.
                                        readingOk = false;
                                        TLALogger.error("DataProviderImpl::saveLogs::doInBackgroundOrFail: crash readingData.write[" + fileName + "] failed", e);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } catch (Exception e) {
                                // A failed read is handled the same way: the partial content is
                                // kept and the header says ok=false.
                                readingOk = false;
                                TLALogger.error("DataProviderImpl::saveLogs::doInBackgroundOrFail: crash stream.read[" + fileName + "] failed", e);
                                break;
                            }
                        }

                        // Each crash gets a header with its file name and ok flag, then begin and
                        // end markers, so that several crashes stay apart in the saved text.
                        sb.append("\n\n")
                                .append("crash [")
                                .append(fileName)
                                .append("] ok=")
                                .append(readingOk ? "true" : "false")
                                .append("\n")
                                .append("=== begin crash ===")
                                .append("\n");

                        sb.append(readingData.toString("UTF-8"));
                        sb.append("\n")
                                .append("=== end crash ===")
                                .append("\n");
                    } catch (Throwable e) {
                        // Any other failure, such as opening the file, is logged and the loop
                        // moves on; a header appended before the failure stays in sb.
                        TLALogger.error("DataProviderImpl::saveLogs::doInBackgroundOrFail: reading crash[" + fileName + "] failed", e);
                    } finally {
                        // Both streams are closed even after a failure, and errors while closing
                        // are ignored.
                        if (readingData != null) {
                            try {
                                readingData.close();
                            } catch (IOException e) {
                                // eat exception
                            }
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                // eat exception
                            }
                        }
                    }
                }
            }
        }

        // save new stuff

        String sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        // The recent_logs_ prefix lets a later run recognise this file and delete it once it is a
        // day old; the timestamp has second precision.
        String fileName = "recent_logs_" + sdf + ".data";
        File savedLog = new File(logsDir, fileName);


        // load internals

        String content = TLALogger.getLogText() + sb.toString();

        // The stream is declared outside the try so that finally can close it.
        OutputStream os = null;

        try {
            // Bytes go through GZIP, then Base64 with DEFAULT flags (line breaks included), then a
            // buffered file stream, so the file holds Base64 text of gzip data.
            os = new GZIPOutputStream(new Base64OutputStream(new BufferedOutputStream(new FileOutputStream(savedLog)), Base64.DEFAULT));
            os.write(content.getBytes("UTF-8"));
            os.flush();
        } finally {
            try {
                if (os != null) {
                    // Closing the outer GZIP stream writes the gzip trailer and closes the inner
                    // streams; flush alone does not complete the gzip data.
                    os.close();
                }
            } catch (IOException ioe) {
                // eat it
            }
        }
        return savedLog;
    }

    @Override
    protected void onPostExecute(TaskResult tr) {
        // The completion stays ERROR_INTERNAL unless a file came back, and the Response then
        // carries a null file.
        TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
        File file = null;
        if (tr != null && tr.value != null) {
            completion = TLRequestCompletion.SUCCESS;
            file = (File)tr.value;
        }
        // A new ResourceMeta is built for each report.
        callback.send(completion, new Response<>(new ResourceMeta(), file));
    }
}
