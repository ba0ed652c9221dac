/*
 * Callback that receives the consent choice once the dialog reports one.
 */
package com.evranix.consent;

public interface ConsentFormListener {
    void onConsentUpdate(ConsentStatus consentStatus);
}
