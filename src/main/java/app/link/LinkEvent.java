/*
 * Lists the link lifecycle events, from BLE connection through hotspot and station to disconnect.
 */
package app.link;

public enum LinkEvent {
    BLE_CONNECTED,
    HOTSPOT_START,
    HOTSPOT_EXIST,
    STA_CONNECTED,
    HOTSPOT_STARTED,
    HOTSPOT_START_FAILED,
    HOTSPOT_STOPPED,
    CONNECT_SUCCESS,
    CONNECT_FAILED,
    DISCONNECT,
}
