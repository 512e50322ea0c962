/*
 * A throwable with no stack frames that carries log text. When it is the last cause in a chain,
 * printing the chain prints the logs where a trace would be.
 */
package com.raldator.android.app.debug;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

class ThrowableLogs extends Throwable {
    private static final long serialVersionUID = 1L;

    public ThrowableLogs(String logs) {
        mLogs = logs;
        // An empty stack leaves no "at" lines under the logs when the chain is printed.
        super.setStackTrace(new StackTraceElement[0]);
    }
    @Override
    public String toString() {
        // A printed chain shows a cause through toString, so this gives "see above" followed by
        // the framed log block.
        StringBuilder sb = new StringBuilder("see above");
        appendLogs(sb);
        return sb.toString();
    }

    @Override
    public void printStackTrace(PrintStream err) {
        // When printed on its own, only the log block appears, without the "see above" prefix.
        appendLogs(err);
    }
    @Override
    public void printStackTrace(PrintWriter err) {
        appendLogs(err);
    }
    /**
     * An IOException can't reach here through the StringBuilder, PrintStream or PrintWriter callers above, so
     * one is treated as impossible. A null mLogs prints nothing.
     */
    private synchronized void appendLogs(Appendable a) {
        if(null != mLogs) {
            try {
                a.append("\n\n------------------------------------------------------------\n");
                a.append(mLogs);
                a.append("\n------------------------------------------------------------");
            } catch (IOException e) {
                throw new AssertionError();
            }
        }

    }

    String mLogs;
}
