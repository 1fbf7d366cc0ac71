package com.hihonor.hwddmp.servicebus;

/**
 * Stand-in for the vendor's data-bus interface under its own name, the descriptor the app asks the
 * service manager's binder for (the app's copy of its methods is channel.IDataBus).
 */
public interface IDataBus extends channel.IDataBus {
}
