package com.evranix.consent.example;

import android.app.Activity;
import android.os.Bundle;

import com.evranix.consent.ConsentInfoStatus;
import com.evranix.consent.ConsentInfoUpdateListener;
import com.evranix.consent.ConsentStatus;
import com.evranix.consent.GDPRHelper;

/** The example app: asks where the user is on create, and for consent where it is needed. */
public class ConsentExampleActivity extends Activity implements ConsentInfoUpdateListener {
    /** The location answer, null until the request ends. */
    ConsentInfoStatus answer;
    /** The choice made in the dialog, null until one is made. */
    ConsentStatus choice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With checkLocalData set, a stored NON_EEA answers through onRequestFail without a
        // lookup.
        GDPRHelper.requestConsentInfo(this, true, this);
    }

    @Override
    public void onRequestSuccess(ConsentInfoStatus consentInfoStatus) {
        answer = consentInfoStatus;
        // Asks only in the EEA and only while no choice is stored, so a choice is never asked for
        // twice.
        if (consentInfoStatus == ConsentInfoStatus.EEA
                && GDPRHelper.getGDPRConsentStatus(this) == ConsentStatus.UNKNOWN) {
            GDPRHelper.showConsentDialog(this, "#3F51B5", consentStatus -> choice = consentStatus);
        }
    }

    @Override
    public void onRequestFail() {
        // Nothing was fetched: the stored answer stands.
        answer = GDPRHelper.getConsentInfoStatus(this);
    }
}
