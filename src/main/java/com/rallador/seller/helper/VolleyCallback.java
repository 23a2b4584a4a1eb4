/*
 * Called once per request; on failure the response is an empty string, not null.
 */
package com.rallador.seller.helper;

/**
 * Receives the answer of ApiConfig.requestToVolley: result is false when the request failed.
 */
public interface VolleyCallback {
    void onSuccess(boolean result, String response);
}
