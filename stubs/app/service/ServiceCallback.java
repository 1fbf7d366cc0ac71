package app.service;

/** Stand-in for the vendor decision (tips) service client's connection callback. */
public interface ServiceCallback {
    void onConnect();

    void onDisconnect();
}
