/*
 * Receives a consumed RAM figure or an error message.
 */
package com.galbera.performancechecker;

public interface IRamConsumptionCallback {
    void onSuccess(float consumedRam);
    void onError(String errorMessage);
}
