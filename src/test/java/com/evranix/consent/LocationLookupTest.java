/*
 * Robolectric tests run the location request against a local HTTP server that knows a given table
 * of addresses, and check both the listener calls and the stored location status. The test class
 * is itself the listener: success appends the status and failure appends the string fail to one
 * list, so order and outcome are asserted together. Each test goes through request, which starts a
 * new server on a free port, sets the lookup URL property to it and runs the request to completion
 * before asserting.
 */
package com.evranix.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.GeoLookupServer;

@RunWith(RobolectricTestRunner.class)
public class LocationLookupTest implements ConsentInfoUpdateListener {
    private Activity activity;
    private SharedPreferences preferences;
    private HttpServer server;
    /**
     * Mixes ConsentInfoStatus values from success and the string fail from failure, in call order.
     */
    private final List<Object> reported = new ArrayList<>();

    @Override
    public void onRequestSuccess(ConsentInfoStatus consentInfoStatus) {
        reported.add(consentInfoStatus);
    }

    @Override
    public void onRequestFail() {
        reported.add("fail");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Only the server from the latest request is stopped here, so a test that calls request twice
     * stops the first server itself.
     */
    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs one request against a fresh stand-in that knows this machine as given. */
    private void request(boolean checkLocalData, String... table) throws Exception {
        // Port 0 lets the system choose a free port, read back below for the URL; an empty table
        // makes every address unknown, so the server answers 404.
        server = GeoLookupServer.start(0, table);
        System.setProperty("gdpr.location.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ipcity.php");
        // Runnable::run executes each submitted task at once on the test thread, and idle() then
        // runs whatever was queued on the main looper, so reported is complete when the asserts
        // run.
        GDPRHelper.requestConsentInfo(activity, checkLocalData, Runnable::run, this);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lookupReportsAndStoresTheAnswer() throws Exception {
        // DE is in the server's EEA set, so the server answers gdpr 1, expected to be reported and
        // stored as EEA; US gives 0 and NON_EEA.
        request(false, "127.0.0.1=DE");
        assertEquals(ConsentInfoStatus.EEA, reported.get(0));
        assertEquals(ConsentInfoStatus.EEA, GDPRHelper.getConsentInfoStatus(activity));
        server.stop(0);

        request(false, "127.0.0.1=US");
        assertEquals(ConsentInfoStatus.NON_EEA, reported.get(1));
        assertEquals(ConsentInfoStatus.NON_EEA, GDPRHelper.getConsentInfoStatus(activity));
    }

    @Test
    public void unknownAddressFailsAndReadsUnknown() throws Exception {
        // Code 1 is stored first so the test shows that a failed lookup replaces it: afterwards it
        // reads as UNKNOWN.
        preferences.edit().putInt(GDPRHelper.GDPR_LOCATION_STATE_KEY, 1).apply();
        request(false);
        assertEquals(List.of("fail"), reported);
        assertEquals(ConsentInfoStatus.UNKNOWN, GDPRHelper.getConsentInfoStatus(activity));
    }

    @Test
    public void localDataDecidesWhetherToAskAgain() throws Exception {
        // With code 0 stored and local data checked, the request is expected to report failure and
        // leave NON_EEA in place even though the server would answer EEA.
        preferences.edit().putInt(GDPRHelper.GDPR_LOCATION_STATE_KEY, 0).apply();
        request(true, "127.0.0.1=DE");
        assertEquals(List.of("fail"), reported);
        assertEquals(ConsentInfoStatus.NON_EEA, GDPRHelper.getConsentInfoStatus(activity));
        server.stop(0);

        // With code 1 stored, the request is expected to reach the server, whose US answer is
        // reported as NON_EEA at index 1.
        preferences.edit().putInt(GDPRHelper.GDPR_LOCATION_STATE_KEY, 1).apply();
        request(true, "127.0.0.1=US");
        assertEquals(ConsentInfoStatus.NON_EEA, reported.get(1));
    }

    @Test
    public void requestDismissesAnOpenConsentDialog() throws Exception {
        // A new location request must close an already open dialog; this dialog's listener ignores
        // the choice.
        GDPRHelper.showConsentDialog(activity, "#336699", status -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();
        request(false, "127.0.0.1=DE");
        assertFalse(dialog.isShowing());
    }
}
