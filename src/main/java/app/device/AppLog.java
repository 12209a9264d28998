package app.device;

import com.talrorex.mobile.NoxApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: each line is appended to the file of its day in the log directory, which the
 * debug log browser lists. A line starts with a 26-character prefix, "yyyy-MM-dd HH:mm:ss.SSS L ",
 * which the browser can trim away.
 */
public final class AppLog {
    public static final Companion Companion = new Companion();
    public static final Companion INSTANCE = Companion;
    public static final Companion instance = Companion;
    public static final Companion log = Companion;

    private AppLog() {
    }

    /**
     * File names are the day, so sorting by name sorts the files by date.
     */
    private static synchronized void append(char level, String message) {
        Date now = new Date();
        File directory = Companion.getLogDirectory();
        directory.mkdirs();
        File file = new File(directory, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void write(String message) {
        append('I', message);
    }

    public static void debug(String message) {
        append('D', message);
    }

    public static void log(String message) {
        debug(message);
    }

    /**
     * The same log as an object, for callers that go through AppLog.instance, AppLog.INSTANCE or
     * AppLog.log.
     */
    public static final class Companion {
        private Companion() {
        }

        public File getLogDirectory() {
            return new File(NoxApplication.getAppContext().getFilesDir(), "logs");
        }

        public void v(String message) {
            append('V', message);
        }

        public void debug(String message) {
            AppLog.debug(message);
        }

        public void d(String message) {
            AppLog.debug(message);
        }

        public void log(String message) {
            AppLog.debug(message);
        }

        public void info(String message) {
            AppLog.write(message);
        }

        public void i(String message) {
            AppLog.write(message);
        }

        public void warn(String message) {
            append('W', message);
        }

        public void w(String message) {
            warn(message);
        }
    }
}
