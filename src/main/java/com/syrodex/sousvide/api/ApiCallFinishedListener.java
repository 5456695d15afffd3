/*
 * Callback that receives a typed API response when a call completes.
 */
package com.syrodex.sousvide.api;

public interface ApiCallFinishedListener<T> {
    void onCallFinished(ApiResponse<T> response);
}
