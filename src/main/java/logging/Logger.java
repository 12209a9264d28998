/*
 * Writes printf-style messages to the Android log under one fixed tag, at a priority chosen by the
 * method called. The static methods and the Companion methods all end in print. The four static
 * fields hold the same Companion, so Logger.log.debug and Logger.debug give the same output.
 */
package logging;

import android.util.Log;

/**
 * The app's debug logger: printf-style messages (%d %s 0x%X %%) to the Android log. A message
 * without arguments is written as it is, so a literal '%' in it is harmless.
 */
public final class Logger {
    private static final String TAG = "Nox";

    public static final Companion Companion = new Companion();
    /**
     * These are aliases of Companion. The field named log sits beside the static method log, which
     * Java allows, and Logger.log followed by a dot resolves to this field.
     */
    public static final Companion INSTANCE = Companion;
    public static final Companion instance = Companion;
    public static final Companion log = Companion;

    private Logger() {
    }

    private static void print(int priority, String format, Object... args) {
        // When arguments are given, String.format throws if the format does not match them; for
        // example, debug("%d", "x") throws.
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Log.println(priority, TAG, message);
    }

    public static void debug(String format, Object... args) {
        print(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        print(Log.INFO, format, args);
    }

    public static void warn(String format, Object... args) {
        print(Log.WARN, format, args);
    }

    public static void error(String format, Object... args) {
        print(Log.ERROR, format, args);
    }

    public static void log(String format, Object... args) {
        debug(format, args);
    }

    /**
     * The same logger as an object, for callers that go through Logger.log, Logger.INSTANCE,
     * Logger.instance or Logger.Companion.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * verbose and trace are the only VERBOSE calls. debug, d and log go to DEBUG, info and i
         * to INFO, warn and w to WARN, and error, e and report to ERROR.
         */
        public void verbose(String format, Object... args) {
            print(Log.VERBOSE, format, args);
        }

        public void trace(String format, Object... args) {
            verbose(format, args);
        }

        public void debug(String format, Object... args) {
            Logger.debug(format, args);
        }

        public void d(String format, Object... args) {
            Logger.debug(format, args);
        }

        public void log(String format, Object... args) {
            Logger.debug(format, args);
        }

        public void info(String format, Object... args) {
            Logger.info(format, args);
        }

        public void i(String format, Object... args) {
            Logger.info(format, args);
        }

        public void warn(String format, Object... args) {
            Logger.warn(format, args);
        }

        public void w(String format, Object... args) {
            Logger.warn(format, args);
        }

        public void error(String format, Object... args) {
            Logger.error(format, args);
        }

        public void e(String format, Object... args) {
            Logger.error(format, args);
        }

        public void report(String format, Object... args) {
            Logger.error(format, args);
        }
    }
}
