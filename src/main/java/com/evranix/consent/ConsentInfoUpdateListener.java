/*
 * Receives the end of a location request: a status on success, or a bare failure signal.
 */
package com.evranix.consent;

public interface ConsentInfoUpdateListener {
    void onRequestSuccess(ConsentInfoStatus consentInfoStatus);

    void onRequestFail();
}
