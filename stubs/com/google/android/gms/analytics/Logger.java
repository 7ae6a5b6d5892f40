/*
 * Stand-in for the analytics service's logger: only the members the app uses.
 */
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    final class LogLevel {
        public static final int VERBOSE = 0;

        private LogLevel() {
        }
    }
}
