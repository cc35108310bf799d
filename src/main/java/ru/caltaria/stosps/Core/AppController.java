/*
 * Application subclass that exposes itself through a static instance and stores auth tokens and
 * user profile fields in the default SharedPreferences. setUserInfo writes server profile data
 * there and rebuilds the cached AppUserData, which getAppUser loads lazily and only while a web
 * auth token is stored. It also tracks whether the app is in the background, cancelling all Volley
 * requests on entering it and suppressing server-error toasts meanwhile. Network and VPN checks,
 * status-bar helpers and a shared toast are offered as static or instance utilities.
 */
package ru.caltaria.stosps.Core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.ColorRes;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.my.tracker.MyTracker;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltaria.stosps.DataModel.AppUserData;
import ru.caltaria.stosps.DataModel.DataHelper;
import ru.caltaria.stosps.MainActivity;

public class AppController extends Application {
    public static final String NEW_TAG_WEB_AUTH = "au";
    public static final String OLD_TAG_WEB_AUTH = "webAuth";
    public static final String OS_TYPE = "android_firebase";
    public static final String SUCCESS_TAG = "success";
    public static final String TAG_AUTH = "auth";
    public static final String TAG_WEB_AUTH_COOKIE = "webAuthCookie";

    private static AppController mInstance;
    private static Toast toast;
    /**
     * Starts true, so server-error toasts stay silent until something reports the app as in the
     * foreground.
     */
    private boolean isInBackground = true;
    private MainActivity mainActivity;
    private AppUserData appUser;

    /**
     * Clears every key in the default preferences, including the auth tokens and cached profile
     * fields; the in-memory appUser is not reset here.
     */
    public static void clearStoredData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public static Context getAppContext() {
        // Valid only after onCreate has assigned mInstance; earlier calls fail with a null
        // instance.
        return mInstance.getApplicationContext();
    }

    public static String getAuth() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        String auth = sharedPref.getString(AppController.TAG_AUTH, null);
        return auth;
    }

    public static AppController getInstance() {
        return mInstance;
    }

    public static String getOldWebAuth() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        String webAuth = sharedPref.getString(AppController.OLD_TAG_WEB_AUTH, null);
        return webAuth;
    }

    public static String getWebAuth() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        String webAuth = sharedPref.getString(AppController.NEW_TAG_WEB_AUTH, null);
        return webAuth;
    }

    private void initiateAppUser() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
        // Missing keys default to "", so a user object is always built even from empty
        // preferences.
        getInstance().appUser = new AppUserData(
                sharedPref.getString("uid", ""),
                sharedPref.getString("name", ""),
                sharedPref.getString("rating", ""),
                sharedPref.getString("picture", ""),
                sharedPref.getString("fullName", ""),
                sharedPref.getString("activationStatus", ""),
                sharedPref.getString("email", ""),
                sharedPref.getString("phone", ""),
                sharedPref.getString("canOpenUrl", "")
        );
    }

    public static void setStatusBarBackgroundColor(Window window, @ColorRes int colorResId) {
        window.setStatusBarColor(AppController.getAppContext().getResources().getColor(colorResId));
    }

    public static void setStatusBarTextDarkColor(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Does nothing when the JSON lacks userInfo; a JSONException while reading it aborts before
     * anything is written.
     */
    public static void setUserInfo(JSONObject jsonObject) {
        if (jsonObject.has("userInfo")) {
            try {
                JSONObject userFromServer = jsonObject.getJSONObject("userInfo");
                String uid = DataHelper.getStringFromJson(userFromServer, "uid");
                String name = DataHelper.getStringFromJson(userFromServer, "name");
                String firstName = DataHelper.getStringFromJson(userFromServer, "firstName");
                String lastName = DataHelper.getStringFromJson(userFromServer, "lastName");
                String rating = DataHelper.getStringFromJson(userFromServer, "rating");
                String avatarUrl = DataHelper.getStringFromJson(userFromServer, "avatarUrl");
                String activationStatus = DataHelper.getStringFromJson(userFromServer, "activationStatus");
                String email = DataHelper.getStringFromJson(userFromServer, "email");
                String phone = DataHelper.getStringFromJson(userFromServer, "phone");
                String canOpenUrl = DataHelper.getStringFromJson(userFromServer, "canOpenUrl");

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("uid", uid);
                editor.putString("name", name);
                // firstName "A" and lastName "B" are stored as "A B".
                editor.putString("fullName", firstName + " " + lastName);
                editor.putString("rating", rating);
                editor.putString("picture", avatarUrl);
                editor.putString("activationStatus", activationStatus);
                editor.putString("email", email);
                editor.putString("phone", phone);
                editor.putString("canOpenUrl", canOpenUrl);
                editor.apply();

                // remember the first login date for the feedback pop-up if not stored yet
                try {
                    String firstLogInAt = DataHelper.getStringFromJson(userFromServer, "firstLogInAt");
                    // The server value is in seconds; "12" becomes 12000 ms. A non-numeric value
                    // throws and is only logged.
                    Long firstLoginTimeInMs = Long.valueOf(firstLogInAt) * 1000L;
                    FeedbackPopUpController.addFirstLoginDateIfThereIsNo(firstLoginTimeInMs);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Runs after the inner try, so a bad firstLogInAt never stops the cached user from
                // being rebuilt from the values just written.
                getInstance().initiateAppUser();
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    public static void showToast(String message, int duration) {
        if (toast == null) {
            toast = Toast.makeText(getAppContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.setDuration(duration);
        toast.show();
    }

    public boolean canOpenCustomUrls() {
        // No user means no stored web auth token, which counts as not allowed.
        if (AppController.getInstance().getAppUser() == null) return false;
        else
            return AppController.getInstance().getAppUser().getCanOpenUrl();
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public AppUserData getAppUser() {
        // Without a web auth token no user is returned, even if profile fields are still stored.
        if (getWebAuth() == null) {
            return null;
        }

        if (appUser == null) {
            initiateAppUser();
        }

        return appUser;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Before API 23 the older NetworkInfo check is used; from 23 on, only Wi-Fi, cellular or
        // Ethernet transports count as connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            } else {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                return networkCapabilities != null
                        && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
    }

    public boolean isVpnOn() {
        // Uses mainActivity, so setMainActivity must be called first; scans every network for a
        // VPN transport.
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything else so static helpers work during the rest of
        // startup.
        mInstance = this;
        MyTracker.initTracker("YOUR_MYTRACKER_SDK_KEY", this);
    }

    public void onInBackground() {
        // The filter returns true for every request, so all queued and running Volley requests are
        // cancelled.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public void setInBackground(boolean inBackground) {
        isInBackground = inBackground;
        // Only the switch into the background triggers cancellation; returning to the foreground
        // just clears the flag.
        if (isInBackground) {
            onInBackground();
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void showServerErrorToast() {
        if (!isInBackground()) {
            showToast("Не удалось установить соединение с сервером!", Toast.LENGTH_LONG);
        }
    }
}
