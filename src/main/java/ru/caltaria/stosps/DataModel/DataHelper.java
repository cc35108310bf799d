/*
 * Static helpers that read JSON fields without throwing, compare strings null-safely and format
 * server date strings for display. When a JSON read fails, the error is reported to Crashlytics
 * and 0 or an empty string is returned instead.
 */
package ru.caltaria.stosps.DataModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.caltaria.stosps.Core.AppController;

public class DataHelper {

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and reformats it with the same formatter. A time from
     * today gives "HH:mm"; another day gives "dd.MM.yyyy HH:mm", or "dd.MM.yyyy" when
     * showDateIfNotToday is false. Day, month and year are compared in the default time zone. Any
     * failure, including null or badly formed input, yields an empty string.
     */
    public static String formatDate(String dateString, boolean showDateIfNotToday) {
        String res = "";

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppController.getAppContext().getResources().getConfiguration().locale);
            Date updateDate = inputFormat.parse(dateString);
            Date currentDate = new Date();
            boolean isNotToday = updateDate.getDate() != currentDate.getDate() || updateDate.getMonth() != currentDate.getMonth() || updateDate.getYear() != currentDate.getYear();
            if (!isNotToday) {
                res = "HH:mm";
            } else {
                if (showDateIfNotToday) {
                    res = "dd.MM.yyyy HH:mm";
                } else {
                    res = "dd.MM.yyyy";
                }
            }
            inputFormat.applyPattern(res);
            return inputFormat.format(updateDate);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getIntFromJson(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        }
    }

    public static String getStringFromJson(JSONObject jsonObject, String key) {
        try {
            String res = jsonObject.getString(key);
            // getString returns a JSON null as the text "null", which is mapped to an empty
            // string; a real string "null" is mapped the same way.
            if ("null".equals(res))
                return "";
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean stringsEquals(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
    }

}
