/*
 * Asks a web service which GDPR region the device is in and stores the answer. doInBackground
 * fetches a JSON body over HTTP GET and returns its "gdpr" integer, or -1 on a URL, network or
 * JSON error. onPostExecute writes that number under the region key, then maps 0 and 1 to success
 * callbacks and any other value to failure. Both setters must be called before execution for
 * storage and callbacks to happen, since each step is skipped when its field is null.
 */
package com.evranix.consent;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class LocationAsyncTask extends AsyncTask<Void, Integer, Integer> {

    private ConsentInfoUpdateListener listener;
    private SharedPreferences sharedPreferences;

    @Override
    protected Integer doInBackground(Void... params) {
        // Setting the system property gdpr.location.url replaces the endpoint.
        String url = System.getProperty("gdpr.location.url", "https://geo-lookup.example/ipcity.php");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            byte[] resultBytes = getBytesByInputStream(inputStream);
            String result = getStringByBytes(resultBytes);
            JSONObject jsonObject = new JSONObject(result);
            // optInt returns 0 when the key is absent or not numeric, so a reply without "gdpr"
            // counts as outside the EEA.
            return jsonObject.optInt("gdpr");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (JSONException exception) {
            exception.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the caught exceptions. -1 is the same value the readers treat
        // as unknown.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer locationState) {
        super.onPostExecute(locationState);
        if (sharedPreferences != null) {
            // The result is stored even when it is -1, so a failed lookup overwrites an earlier
            // answer and the next checked request queries again.
            sharedPreferences.edit().putInt(GDPRHelper.GDPR_LOCATION_STATE_KEY, locationState).apply();
        }
        if (listener != null) {
            if (locationState == 0) {
                listener.onRequestSuccess(ConsentInfoStatus.NON_EEA);
            } else if (locationState == 1) {
                listener.onRequestSuccess(ConsentInfoStatus.EEA);
            } else {
                // Also reached for values such as 2 returned by the service.
                listener.onRequestFail();
            }
        }
    }

    public void setConsentInfoUpdateListener(ConsentInfoUpdateListener listener) {
        this.listener = listener;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * A null array from a failed read becomes "", which JSONObject rejects, so the task ends with
     * -1.
     */
    private String getStringByBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            String result = "";
            try {
                result = new String(bytes, "UTF-8");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    private byte[] getBytesByInputStream(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        byte[] bytes = new byte[8192];
        int count;
        byte[] result = null;
        try {
            // read returns -1 at end of stream, and 0 cannot occur with this non-empty buffer.
            while ((count = bufferedInputStream.read(bytes)) > 0) {
                bufferedOutputStream.write(bytes, 0, count);
            }
            bufferedOutputStream.flush();
            // Stays null if reading fails partway, so any bytes already copied are dropped.
            result = byteArrayOutputStream.toByteArray();
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            try {
                bufferedOutputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            try {
                bufferedInputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }
}
