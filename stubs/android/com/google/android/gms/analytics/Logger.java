// Plain stand-in for the analytics library's logger: the library is not served here. It only
// keeps the level; at VERBOSE every hit is written to the log.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }
}
