package com.hihonor.devicemanager.observer;

/**
 * Told when the model of a product is updated.
 */
public interface ProductModelObserver {
    void onDeviceModelUpdated(String productId);
}
