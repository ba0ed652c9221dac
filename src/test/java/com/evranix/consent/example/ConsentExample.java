/*
 * Builds the example activity, whose onCreate starts a lookup with local data checked, and waits
 * for its answer. It then prints the location status, the stored consent, and either the dialog's
 * button labels or that no dialog is open.
 */
package com.evranix.consent.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evranix.consent.GDPRHelper;
import com.melons.androidlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host's part for the example app: starts it, waits for the lookup and prints what the
 * user would see. With -Dexample.tap=personalized or non_personalized it taps that button.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {
    @Test
    public void run() throws InterruptedException {
        ConsentExampleActivity activity =
                Robolectric.buildActivity(ConsentExampleActivity.class).setup().get();
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, idling the main looper
        // after each sleep so queued callbacks can set answer; if none comes, answer prints as
        // null.
        for (int i = 0; i < 100 && activity.answer == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("location status: " + activity.answer);
        System.out.println("consent status: " + GDPRHelper.getGDPRConsentStatus(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity opens a dialog only when the answer is EEA and no consent was stored
        // before.
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no consent dialog");
            return;
        }
        TextView nonPersonalized = dialog.findViewById(R.id.gdpr_non_personalized);
        TextView personalized = dialog.findViewById(R.id.gdpr_personalized);
        System.out.println("dialog buttons: [" + nonPersonalized.getText() + "] ["
                + personalized.getText() + "]");
        String tap = System.getProperty("example.tap");
        if (tap != null) {
            (tap.equals("personalized") ? personalized : nonPersonalized).performClick();
            System.out.println("choice reported: " + activity.choice);
            System.out.println("consent stored: " + GDPRHelper.getGDPRConsentStatus(activity));
        }
    }
}
