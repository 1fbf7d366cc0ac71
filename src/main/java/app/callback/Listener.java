/*
 * Callback through which a ChannelConfig is passed to an implementer.
 */
package app.callback;

import receive.ChannelConfig;

public interface Listener {
    void onChannelConfig(ChannelConfig config);

}
