/*
 * Robolectric tests drive the consent dialog and the stored statuses through GDPRHelper's static
 * calls in a freshly built activity. Each dialog test opens the dialog with a fixed colour and a
 * listener that appends to reported. It then reads views by id, taps buttons or sends keys, and
 * checks the dialog, the default shared preferences and the reported list. After each test the
 * latest dialog, if any, is dismissed. The last test writes location codes straight into
 * preferences and reads them back through the helper.
 */
package com.evranix.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.melons.androidlib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GDPRHelperTest {
    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Every status passed to the dialog's listener, in order; the button loop reads only the last
     * entry.
     */
    private final List<ConsentStatus> reported = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Dismisses whichever dialog Robolectric saw last, if a test left one open.
     */
    @After
    public void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Dialog showDialog() {
        // reported::add serves as the listener, so each reported choice lands in the reported
        // list.
        GDPRHelper.showConsentDialog(activity, "#336699", reported::add);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogShowsPageAndColourAndEachTapStoresItsChoice() {
        // Each row pairs a button id with the integer the tap must store under the consent key and
        // the status the listener must get: personalized stores 1, non-personalized stores 2.
        Object[][] buttons = {
                {R.id.gdpr_personalized, 1, ConsentStatus.PERSONALIZED},
                {R.id.gdpr_non_personalized, 2, ConsentStatus.NON_PERSONALIZED}};
        for (Object[] button : buttons) {
            // A new dialog is opened each pass, because the previous tap must already have closed
            // the last one.
            Dialog dialog = showDialog();
            assertTrue(dialog.isShowing());
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(
                    (WebView) dialog.findViewById(R.id.gdpr_webview)).getLastLoadDataWithBaseURL();
            // The page handed to the web view must contain the same language link that the relabel
            // test follows.
            assertTrue(page.data.contains("mopub://consent?de"));
            // The colour string is parsed here the same way, so #336699 must come back as the
            // exact int held by the parent's ColorDrawable background; any other drawable type
            // fails with a cast exception.
            assertEquals(Color.parseColor("#336699"), ((ColorDrawable) dialog
                    .findViewById(R.id.gdpr_personalized_parent).getBackground()).getColor());

            dialog.findViewById((Integer) button[0]).performClick();
            // getInt defaults to 0, so a tap that stored nothing fails this check.
            assertEquals(button[1], preferences.getInt("gdpr_consent_state_key", 0));
            assertFalse(dialog.isShowing());
            assertEquals(button[2], reported.get(reported.size() - 1));
        }
    }

    @Test
    public void backKeyStepsWebViewBackAndKeepsDialogOpen() {
        Dialog dialog = showDialog();
        ShadowWebView webView = shadowOf((WebView) dialog.findViewById(R.id.gdpr_webview));
        // With back history present, the back key should step the page rather than close the
        // dialog.
        webView.setCanGoBack(true);

        // Both the down and the up event of back must be consumed, yet goBack is expected only
        // once, so the pair together makes one step.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // A volume key is sent without checking the result; it must neither close the dialog nor
        // step the page.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dialog.isShowing());
        assertEquals(1, webView.getGoBackInvocations());
        // Keys alone must never report a consent choice.
        assertTrue(reported.isEmpty());
    }

    @Test
    public void languageNavigationRelabelsButtons() {
        Dialog dialog = showDialog();
        WebView webView = dialog.findViewById(R.id.gdpr_webview);

        // The web view client must claim the language link by returning true, and after that both
        // buttons carry the asserted texts.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "mopub://consent?de"));
        assertEquals("Weniger relevante Werbung",
                ((TextView) dialog.findViewById(R.id.gdpr_non_personalized)).getText().toString());
        assertEquals("Personalisierte Werbung",
                ((TextView) dialog.findViewById(R.id.gdpr_personalized)).getText().toString());
    }

    @Test
    public void storedStatusesReadBack() {
        // With empty preferences both reads fall back to UNKNOWN.
        assertEquals(ConsentInfoStatus.UNKNOWN, GDPRHelper.getConsentInfoStatus(activity));
        assertEquals(ConsentStatus.UNKNOWN, GDPRHelper.getGDPRConsentStatus(activity));
        // Stored location codes and what they read back as: 0 gives NON_EEA, 1 gives EEA and -1
        // gives UNKNOWN.
        int[] codes = {0, 1, -1};
        ConsentInfoStatus[] statuses =
                {ConsentInfoStatus.NON_EEA, ConsentInfoStatus.EEA, ConsentInfoStatus.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            preferences.edit().putInt(GDPRHelper.GDPR_LOCATION_STATE_KEY, codes[i]).apply();
            assertEquals(statuses[i], GDPRHelper.getConsentInfoStatus(activity));
        }

        // true stores the personalized choice and false the non-personalized one, each overwriting
        // the last.
        GDPRHelper.updateGDPRConsentStatus(activity, true);
        assertEquals(ConsentStatus.PERSONALIZED, GDPRHelper.getGDPRConsentStatus(activity));
        GDPRHelper.updateGDPRConsentStatus(activity, false);
        assertEquals(ConsentStatus.NON_PERSONALIZED, GDPRHelper.getGDPRConsentStatus(activity));
    }
}
