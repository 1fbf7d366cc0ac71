/*
 * Records the time, thread id, process id and caller file and line at construction. Message pieces
 * are collected through append. toString then renders "[time level/tag/prefix pid:tid
 * file:line](process)" followed by a space and the message. buildHeader and buildMessage return
 * the two halves separately.
 */
package app.core;

import android.app.Application;
import android.os.Process;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogBuilder {
    private final StringBuilder message;
    private String tag = null;
    private String prefix = "HA";
    private int level = 0;
    private String fileName;
    private long timeMillis = 0;
    private long threadId = 0;
    private int processId;
    private int lineNumber;
    private int stackDepth = 0;
    /**
     * Set once when the class loads. Application.getProcessName replaces the "unknown" default for
     * every instance.
     */
    private static String processName = "unknown";

    static {
        processName = Application.getProcessName();
    }

    /**
     * captureCaller runs here, so the time and location reflect when the builder was created
     * rather than when it is formatted. A null prefix keeps "HA".
     */
    LogBuilder(int stackDepth, String tag, int level, String prefix) {
        this.message = new StringBuilder();
        this.stackDepth = stackDepth;
        this.tag = tag;
        this.level = level;
        if (prefix != null) {
            this.prefix = prefix;
        }
        captureCaller();
    }

    private StringBuilder appendMessage(StringBuilder sb) {
        // The leading space separates the message from the header in toString. buildMessage's
        // result therefore also starts with a space.
        sb.append(' ');
        sb.append(this.message.toString());
        return sb;
    }

    private LogBuilder captureCaller() {
        this.timeMillis = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        this.threadId = thread.getId();
        this.processId = Process.myPid();
        StackTraceElement[] elements = thread.getStackTrace();
        // stackDepth indexes Thread.getStackTrace. If it is out of range, fileName stays null and
        // lineNumber stays 0, and the header then shows "null:0".
        if (elements.length > this.stackDepth) {
            StackTraceElement caller = elements[this.stackDepth];
            this.fileName = caller.getFileName();
            this.lineNumber = caller.getLineNumber();
        }
        return this;
    }

    private StringBuilder appendHeader(StringBuilder sb) {
        // A new formatter is built on every call instead of one being kept in a field.
        Format ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        sb.append('[');
        sb.append(ft.format(Long.valueOf(this.timeMillis)));
        String logLevel = LogLevel.toLabel(this.level);
        sb.append(' ');
        sb.append(logLevel);
        sb.append('/');
        sb.append(this.tag);
        sb.append('/');
        sb.append(this.prefix);
        sb.append(' ');
        sb.append(this.processId);
        sb.append(':');
        sb.append(this.threadId);
        sb.append(' ');
        sb.append(this.fileName);
        sb.append(':');
        sb.append(this.lineNumber);
        sb.append(']');
        sb.append("(");
        sb.append(processName);
        sb.append(")");
        return sb;
    }

    public <T> LogBuilder append(T msg) {
        this.message.append(msg);
        return this;
    }

    public String buildMessage() {
        StringBuilder sb = new StringBuilder();
        appendMessage(sb);
        return sb.toString();
    }

    public String buildHeader() {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        return sb.toString();
    }

    public String toString() {
        // The initial capacity of 4096 only pre-sizes the buffer; longer messages still grow it.
        StringBuilder sb = new StringBuilder(4096);
        appendHeader(sb);
        appendMessage(sb);
        return sb.toString();
    }
}
