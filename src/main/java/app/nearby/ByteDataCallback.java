/*
 * Callback contract for a channel's status query, sent and received bytes, and close.
 */
package app.nearby;

public interface ByteDataCallback {
    int onStatus(Channel channel);

    void onReceive(Channel channel, byte[] data);

    void onSend(Channel channel, byte[] data);

    void onClose(Channel channel);
}
