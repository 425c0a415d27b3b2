/*
 * Receives a CPU usage percentage or an error message.
 */
package com.galbera.performancechecker;

public interface ICpuPercentageCallback {
    void onSuccess(float cpuUsage);
    void onError(String errorMessage);
}
