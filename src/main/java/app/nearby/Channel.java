/*
 * Read-only view of a named channel's readiness, status code and timestamp, plus an empty Marker
 * type.
 */
package app.nearby;

public interface Channel {
    String getName();

    boolean isReady();

    int getStatus();

    long getTimestamp();

    interface Marker {
    }
}
