package app.core;

/**
 * Stand-in for the analytics SDK's log sink: one link of a chain that writes a log line and may hand
 * the original text on to the next sink.
 */
public abstract class LogSink {
    protected LogSink nextSink;

    public abstract void log(String message, int level, String tag, String originalString);
}
