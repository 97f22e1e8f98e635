// The app's logger, over Timber. The first commit named it under four packages (log.core,
// util.log, app.logging, logging.util); their callers use this one.
package log.core;

import timber.log.Timber;

public class Logger {
    public static void debug(String format, Object... args) {
        Timber.d(format, args);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void log(String message) {
        Timber.i(message);
    }
}
