/*
 * Receives the outcome of getAppSetId: the ID, or an error marker.
 */
package com.galbera.appset;

public interface IAppSetIdCallback {
    void onFinished(String appSetId);
}
