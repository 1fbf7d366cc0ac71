package app.report;

import android.util.Log;

import java.util.Locale;

/**
 * Trace log of the session layer's commands: formatted lines at an Android log priority (2 verbose
 * .. 6 error) under a source; a command's 16-byte trailer names the source once init() runs.
 */
public class CommandCipher {
    private final byte[] trailer;
    private String source = "CommandCipher";

    public CommandCipher() {
        this(null);
    }

    public CommandCipher(byte[] trailer) {
        this.trailer = trailer;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void init() {
        if (trailer != null && trailer.length > 0) {
            source = String.format(Locale.ROOT, "Command-%02x%02x", trailer[0], trailer[trailer.length - 1]);
        }
    }

    public void record(int priority, String format, Object... args) {
        Log.println(priority, source, String.format(Locale.ROOT, format, args));
    }

    public void log(int priority, String format, Object... args) {
        record(priority, format, args);
    }
}
