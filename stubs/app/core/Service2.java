package app.core;

/**
 * Stand-in for the analytics SDK's service type: the SDK manager registers and looks up services by
 * tag under this type; no caller calls a member of it.
 */
public interface Service2 {
}
