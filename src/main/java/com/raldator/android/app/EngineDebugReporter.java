/*
 * Installs the crash handler on construction and keeps the handler returned by
 * CrashHandler.install; reportEvent ignores every event.
 */
package com.raldator.android.app;

import android.content.Context;

import com.raldator.android.app.debug.CrashHandler;

public class EngineDebugReporter implements EngineReportDebug {

        private final Thread.UncaughtExceptionHandler crashHandler;

        public EngineDebugReporter(Context context) {

                this.crashHandler = CrashHandler.install(context);
        }

        @Override public void reportEvent(EngineReportDebug.Event event) {}
}
