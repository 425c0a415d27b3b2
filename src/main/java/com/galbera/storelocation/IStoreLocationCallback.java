/*
 * Receives a store country code or an error message.
 */
package com.galbera.storelocation;

public interface IStoreLocationCallback {
    void onFinished(String storeLocation);
    void onError(String errorMessage);
}
