/*
 * Writes an uncaught exception to a crash file in a "logs" folder under the app's external files
 * directory, as a gzip-compressed, Base64-encoded report. It then attaches the collected log text
 * as the innermost cause of the exception and passes the exception on to the handler that was
 * installed before. install captures the current default handler and registers this one, so the
 * earlier handler still receives each crash after this one has run. Any Throwable raised while
 * writing or patching is swallowed, so the call to the earlier handler is never skipped.
 */
package com.raldator.android.app.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64OutputStream;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Serializes report writing when several threads crash at once. File names have one-second
     * resolution, so two crashes in the same second map to the same name.
     */
    private final Object lock = new Object();

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defHandler) {
        this.mContext = context;
        this.defaultHandler = defHandler;
    }

    /**
     * The handler that was the default before this call is kept and called after the report is
     * written. Installing twice chains one instance behind the other.
     */
    public static CrashHandler install(Context context) {
        CrashHandler ourHandler = new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(ourHandler);
        return ourHandler;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void uncaughtException(Thread thread, Throwable ex) {
        Throwable threadExc = null;
        try {
            // Read once, before the lock, so the file and the cause attached below both use the
            // same snapshot of the log text.
            String logs = TLALogger.getLogText();
            synchronized (lock) {
                // When this storage check or the directory lookup fails, no file is written, but
                // the cause is still attached and the earlier handler is still called.
                if(DeviceUtils.isStorageAvailable(true)) {
                    File baseDir = mContext.getExternalFilesDir(null);
                    if(null != baseDir) {
                        File targetDir = new File(baseDir, "logs");
                        // A plain file named "logs" would make mkdirs fail, so it is removed
                        // first.
                        if(targetDir.exists() && !targetDir.isDirectory()) {
                            targetDir.delete();
                        }

                        if(targetDir.exists() || targetDir.mkdirs()) {
                            final Date date = new Date();
                            // One Date feeds both the file name and the report header, so the two
                            // always show the same second.
                            final String filename = "crash_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date) + ".data";
                            File f = new File(targetDir, filename);

                            StringBuilder sb = new StringBuilder();
                            sb.append("=== Crash report begin ===\n");
                            sb.append("Date: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(date)).append("\n");
                            sb.append("\n");
                            // With a null exception, the report holds only the header and this
                            // note, with no logs and no end marker.
                            if(null == ex) {
                                sb.append("No exception object!");
                            } else {
                                sb.append("Exc.message[").append(obj2str(ex.getMessage())).append("]\n");
                                sb.append("Exc.class[").append(class2str(ex.getClass())).append("]\n");
                                sb.append("\n=== Stack begin ===\n");
                                sb.append(obj2str(TLALogger.stackTraceToString(ex)));
                                sb.append("\n=== Stack end ===\n");
                                sb.append("\n=== Logs begin ===\n");
                                sb.append(obj2str(logs));
                                sb.append("\n=== Logs end ===\n");
                                sb.append("\n\n=== Crash report end ===\n");
                            }

                            String data = sb.toString();
                            OutputStream os = null;
                            try {
                                // Bytes are gzip-compressed first, then Base64-encoded with
                                // default flags (line-wrapped), then buffered into the file. A
                                // reader must Base64-decode and then gunzip.
                                os = new GZIPOutputStream(new Base64OutputStream(new BufferedOutputStream(new FileOutputStream(f)), 0));
                                os.write(data.getBytes("UTF-8"));
                                os.flush();
                            } finally {
                                if(null != os) {
                                    try {
                                        // close finishes the gzip trailer and Base64 padding. A
                                        // failure here is ignored so that the cause patch and the
                                        // handler chain still run.
                                        os.close();
                                    } catch (IOException e) { /*ignore*/ }
                                }
                            }
                        }
                    }
                }
            }

            // Walks to the innermost cause. For A caused by B, where B has no cause, this stops at
            // B.
            Throwable eToReport = ex;
            while(null != eToReport) {
                Throwable cause = eToReport.getCause();
                if(null == cause) {
                    break;
                } else {
                    eToReport = cause;
                }
            }

            if(null != eToReport) {
                // Writing the private field directly bypasses initCause, which throws once a cause
                // has been set, even to null. If the field cannot be reached, the exception lands
                // in the outer catch and the exception passes on unchanged.
                Field causeField = Throwable.class.getDeclaredField("cause");
                causeField.setAccessible(true);
                causeField.set(eToReport, new ThrowableLogs(logs));
            }

        } catch (Throwable t) {
            // do nothing
        }

        // Receives the original exception, whose chain now ends in the log-carrying cause, so its
        // printed trace includes the logs.
        if(null != defaultHandler) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private static String obj2str(String o) {
        return o == null ? "null" : o;
    }

    private static String class2str(Class<?> clazz) {
        return clazz == null ? "null" : clazz.toString();
    }
}
