/*
 * Keeps two integers in the default SharedPreferences, the region state written by a background
 * lookup and the user's consent choice, and shows a full-screen consent dialog that records that
 * choice. requestConsentInfo decides whether to start a LocationAsyncTask, which later writes the
 * region state and reports to the listener. showConsentDialog loads a bundled HTML page into a
 * WebView and writes the consent state when one of its two buttons is tapped. Both entry points
 * share one static dialog reference, and each dismisses and drops any dialog still held before
 * going on. The getters turn the stored integers back into enum values.
 */
package com.evranix.consent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melons.androidlib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.Executor;

public class GDPRHelper {
    /**
     * Region state: -1 when never stored or the last lookup failed, 0 outside the EEA, 1 inside.
     * It is package-visible so LocationAsyncTask writes under the same key.
     */
    static final String GDPR_LOCATION_STATE_KEY = "gdpr_location_state_key";

    /**
     * Consent state: 0 or absent means unknown, 1 personalized, 2 non-personalized.
     */
    private static final String GDPR_CONSENT_STATE_KEY = "gdpr_consent_state_key";
    /**
     * Set to null whenever this class dismisses the dialog, so a non-null value means a dialog may
     * still be on screen.
     */
    private static Dialog consentDialog;

    private GDPRHelper() {
    }

    /**
     * Runs the lookup on AsyncTask's shared thread pool.
     */
    public static void requestConsentInfo(Context context,
                                          boolean checkLocalData,
                                          ConsentInfoUpdateListener updateListener) {
        requestConsentInfo(
                context,
                checkLocalData,
                AsyncTask.THREAD_POOL_EXECUTOR,
                updateListener);
    }

    /**
     * With checkLocalData false a lookup is started every time; with it true, stored results can
     * skip it. Example: stored region 0 with checkLocalData true calls onRequestFail at once
     * without any network call, as does region 1 with consent already 1 or 2. When a lookup does
     * run, the listener is called later from onPostExecute, not from this method.
     */
    public static void requestConsentInfo(Context context,
                                          boolean checkLocalData,
                                          Executor executor,
                                          ConsentInfoUpdateListener updateListener) {
        // Exceptions thrown by dismiss are only printed, so a stale dialog cannot stop a new
        // request.
        if (consentDialog != null) {
            if (consentDialog.isShowing()) {
                try {
                    consentDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            consentDialog = null;
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        ConsentStatus consentStatus = GDPRHelper.getGDPRConsentStatus(context);
        // The default -1 is the same value a failed lookup stores.
        int locationStateValue = sharedPreferences.getInt(GDPR_LOCATION_STATE_KEY, -1);
        if (!checkLocalData) {
            LocationAsyncTask locationAsyncTask = new LocationAsyncTask();
            locationAsyncTask.setConsentInfoUpdateListener(updateListener);
            locationAsyncTask.setSharedPreferences(sharedPreferences);
            // A null executor falls back to the shared pool.
            locationAsyncTask.executeOnExecutor(executor == null
                    ? AsyncTask.THREAD_POOL_EXECUTOR : executor);
        } else {
            // Only query the location when it is unknown, or in the EEA with no consent given yet
            if (locationStateValue == -1 ||
                    (locationStateValue == 1 && consentStatus == ConsentStatus.UNKNOWN)) {
                LocationAsyncTask locationAsyncTask = new LocationAsyncTask();
                locationAsyncTask.setConsentInfoUpdateListener(updateListener);
                locationAsyncTask.setSharedPreferences(sharedPreferences);
                locationAsyncTask.executeOnExecutor(executor == null
                        ? AsyncTask.THREAD_POOL_EXECUTOR : executor);
            } else {
                // Unlike the task, this path does not check updateListener for null.
                updateListener.onRequestFail();
            }
        }
    }

    /**
     * Builds a fresh dialog on each call. hexString must be a color that Color.parseColor accepts,
     * such as "#RRGGBB", or the call throws before the dialog is shown. The dialog is not
     * cancelable and BACK is consumed, so the two buttons are its only exits. Each button saves
     * the choice, dismisses, clears the static reference and only then notifies the listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void showConsentDialog(final Activity activity,
                                         String hexString,
                                         final ConsentFormListener listener) {
        if (consentDialog != null) {
            if (consentDialog.isShowing()) {
                consentDialog.dismiss();
            }
            consentDialog = null;
        }

        consentDialog = new Dialog(activity, R.style.FullScreenDialog);

        View view = LayoutInflater.from(activity)
                .inflate(R.layout.gdpr_consent_dialog_layout, null);
        consentDialog.setContentView(view);

        final WebView webView = view.findViewById(R.id.gdpr_webview);
        final TextView nonPersonalizedTextView =
                view.findViewById(R.id.gdpr_non_personalized);
        final TextView personalizedTextView =
                view.findViewById(R.id.gdpr_personalized);
        FrameLayout personalizedParent =
                view.findViewById(R.id.gdpr_personalized_parent);

        personalizedParent.setBackgroundColor(Color.parseColor(hexString));
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        // Every URL other than the consent scheme goes to the default WebViewClient handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("help", "url = " + url);
                // The page reports its language here; relabel the buttons to match it
                if (url.startsWith("mopub://consent")) {
                    // Everything after the query mark is taken as the language, e.g. a URL ending
                    // in consent?de gives new Locale("de") and German labels where such resources
                    // exist.
                    String language = url.replace("mopub://consent?", "");
                    Locale currentLocale = new Locale(language);

                    String nonPersonalized = getLocaleStringResource(
                            currentLocale, R.string.text_non_personalized, activity);
                    String personalized = getLocaleStringResource(
                            currentLocale, R.string.text_personalized, activity);

                    nonPersonalizedTextView.setText(nonPersonalized);
                    personalizedTextView.setText(personalized);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        nonPersonalizedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                // 2 is the non-personalized code that getGDPRConsentStatus reads back. apply
                // writes to disk asynchronously, but the in-memory preferences already hold the
                // value when the listener runs.
                sharedPreferences.edit().putInt(GDPR_CONSENT_STATE_KEY, 2).apply();
                consentDialog.dismiss();
                consentDialog = null;
                listener.onConsentUpdate(ConsentStatus.NON_PERSONALIZED);
            }
        });
        personalizedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                // 1 is the personalized code.
                sharedPreferences.edit().putInt(GDPR_CONSENT_STATE_KEY, 1).apply();

                consentDialog.dismiss();
                consentDialog = null;
                listener.onConsentUpdate(ConsentStatus.PERSONALIZED);
            }
        });

        consentDialog.setCancelable(false);
        consentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // BACK steps the WebView back once (on key down) when it has history. BACK is always
                // consumed, so it can never close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && webView.canGoBack()) {
                    webView.goBack();
                }
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });

        // The page text comes from a raw resource and is handed to the WebView as UTF-8 HTML.
        String content = loadStringFromRawResource(activity.getResources(), R.raw.gdpr);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        Window window = consentDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        consentDialog.show();
    }

    public static ConsentInfoStatus getConsentInfoStatus(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Any value other than 0 or 1, including -1 after a failed lookup, maps to UNKNOWN.
        int locationState = sharedPreferences.getInt(GDPR_LOCATION_STATE_KEY, -1);
        if (locationState == 0) {
            return ConsentInfoStatus.NON_EEA;
        } else if (locationState == 1) {
            return ConsentInfoStatus.EEA;
        } else {
            return ConsentInfoStatus.UNKNOWN;
        }
    }

    public static ConsentStatus getGDPRConsentStatus(Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Only 0 and 1 are matched, so 2 and any other stored number read as NON_PERSONALIZED.
        int gdprConsentStatus = sharedPreferences.getInt(GDPR_CONSENT_STATE_KEY, 0);
        if (gdprConsentStatus == 0) {
            return ConsentStatus.UNKNOWN;
        } else if (gdprConsentStatus == 1) {
            return ConsentStatus.PERSONALIZED;
        } else {
            return ConsentStatus.NON_PERSONALIZED;
        }
    }

    /**
     * Records a choice made outside the dialog, using the same codes the dialog buttons write. The
     * region state is left unchanged.
     */
    public static void updateGDPRConsentStatus(Context context,
                                               boolean personal) {
        int newValue = personal ? 1 : 2;
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(GDPR_CONSENT_STATE_KEY, newValue).apply();
    }

    /**
     * A read failure inside streamToString is swallowed, so this returns whatever text was read
     * before it and still closes the stream.
     */
    private static String loadStringFromRawResource(Resources res, int privacyResourceId) {
        InputStream raw = res.openRawResource(privacyResourceId);
        String str = streamToString(raw);
        try {
            raw.close();
        } catch (IOException ignored) {
        }
        return str;
    }

    /**
     * Reads line by line and adds a newline after each line, so "\r\n" endings become "\n" and
     * non-empty text always ends in one. The reader uses the platform default charset.
     */
    private static String streamToString(InputStream inputStream) {
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader streamReader = new BufferedReader(
                new InputStreamReader(inputStream));
        try {
            while ((line = streamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException ignored) {
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the text for resourceId as it resolves under locale, without changing the language
     * the Activity is displayed in.
     */
    private static String getLocaleStringResource(Locale locale,
                                                  int resourceId,
                                                  Context context) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Works on a copy so the context's own configuration stays unchanged.
            Configuration configuration =
                    new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            result = context.createConfigurationContext(configuration).getText(resourceId).toString();
        } else {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Older platforms lack createConfigurationContext, so the shared Resources are
            // switched to the locale for a moment. Restoring savedLocale afterwards keeps the rest
            // of the app from resolving strings in the page's language.
            Locale savedLocale = configuration.locale;
            configuration.locale = locale;
            resources.updateConfiguration(configuration, null);
            result = resources.getString(resourceId);
            configuration.locale = savedLocale;
            resources.updateConfiguration(configuration, null);
        }
        return result;
    }
}
