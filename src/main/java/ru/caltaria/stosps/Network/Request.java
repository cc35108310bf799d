/*
 * Base class for the app's Volley requests. makeRequest is the entry point: it does nothing
 * without a web auth value, stops the given refresh spinner and shows a toast when offline, and
 * otherwise calls the subclass's makeRequestInner. The helpers build the common JSON body, apply
 * the shared retry policy, show server errors, store a returned auth token and attach device
 * details. failsCount is read and reset by StandardErrorListener to allow one automatic retry.
 */
package ru.caltaria.stosps.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.caltaria.stosps.Core.AppController;

public abstract class Request {

    /**
     * With Volley's DefaultRetryPolicy, each retry grows the timeout by half of itself: 5000,
     * 7500, 11250, 16875, 25312 and 37968 ms, over up to six attempts.
     */
    protected static int DEFAULT_TIMEOUT_MS = 5000;
    protected static int DEFAULT_MAX_RETRIES = 5;
    protected static float DEFAULT_BACKOFF_MULT = 0.5f;
    /**
     * StandardErrorListener only ever sets this to 0 or 1; a successful response does not reset
     * it.
     */
    protected int failsCount = 0;

    public Request() {
    }

    public void makeRequest(ViewGroup swipeToRefresh) {

        // No web auth value means no session, so the call returns without a toast and leaves any
        // spinner running.
        if (AppController.getWebAuth() == null) {
            return;
        }

        if (AppController.getInstance().isNetworkConnected()) {
            makeRequestInner();

        } else {

            AppController.showToast("Нет соединения с интернетом", Toast.LENGTH_LONG);
            // Only the two known refresh layout types can be stopped; any other ViewGroup is
            // ignored.
            if (swipeToRefresh != null) {

                if (swipeToRefresh instanceof SwipeRefreshLayout) {
                    ((SwipeRefreshLayout) swipeToRefresh).setRefreshing(false);
                } else if (swipeToRefresh instanceof SwipyRefreshLayout) {
                    ((SwipyRefreshLayout) swipeToRefresh).setRefreshing(false);
                }
            }
        }
    }

    protected abstract void makeRequestInner();

    protected JSONObject getStandardRequest() {
        JSONObject request = new JSONObject();

        try {
            request.put("ver", "1.0");
            request.put("auth", AppController.getAuth());
            // org.json removes a key whose value is null, so missing credentials are left out of
            // the body rather than sent as null.
            request.put("webAuthCookie", AppController.getWebAuth());

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return request;
    }

    protected void setStandardRetryPolicy(JsonObjectRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));
    }

    protected void showErrorsInToast(JSONObject response, Context context) {
        try {
            String errors = "";
            JSONArray errorJsonArray = response.getJSONArray("errors");
            // Each pass overwrites errors, so only the last message is shown. An empty array shows
            // an empty toast, and a missing errors key is caught and recorded.
            for (int i = 0; i < errorJsonArray.length(); i++) {
                String message = errorJsonArray.getJSONObject(i).getString("message");
                errors = message;
            }

            AppController.showToast(errors, Toast.LENGTH_SHORT);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    protected void updateAuth(JSONObject response) {
        try {
            // getString throws if auth is missing, which leaves the stored token untouched; apply
            // writes to storage asynchronously.
            String auth = response.getString("auth");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (AppController.getAppContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("auth", auth);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    protected void addDeviceInfo(JSONObject request) {

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("model", Build.BRAND + " " + Build.MODEL);
            deviceInfo.put("osType", "android_firebase");
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            deviceInfo.put("token", FirebaseInstanceId.getInstance().getToken());
            // The version code is a fixed literal, sent as a string.
            deviceInfo.put("appVersionCode", Integer.toString(152));
            request.put("deviceInfo", deviceInfo);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
