/*
 * Builds a JSON object that marks each app feature name as supported with the value 1, for example
 * {"uploadFiles":1,...}, and returns it as a string.
 */
package ru.caltaria.stosps.Core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeatures {
    public static final String COOKIE_KEY = "mobileAppFeatures";
    private static final String[] FEATURES = {"catchFeedbackPopUpLink", "uploadFiles", "webMenu", "shareTextLink", "scanBarcode", "unreadMessages", "ordersCountForPickUp", "multipleWebViews", "googleSignIn"};

    public static String getAvailableFeaturesString() {
        JSONObject availableFeatures = new JSONObject();
        try {
            for (String feature : FEATURES) {
                availableFeatures.put(feature, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return availableFeatures.toString();
    }
}
