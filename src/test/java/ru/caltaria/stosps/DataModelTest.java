/*
 * Checks how users and cities are read from JSON, where a missing key, JSON null and the text
 * "null" all become empty strings and bad numbers become zero. It also covers DataHelper's date
 * formatting and AppUserData's URL permission and phone checks.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.caltaria.stosps.DataModel.AppUserData;
import ru.caltaria.stosps.DataModel.City;
import ru.caltaria.stosps.DataModel.DataHelper;
import ru.caltaria.stosps.DataModel.UserData;

/** The data model, and DataHelper's and AppUserData's rules. */
public class DataModelTest extends AppHost {

    @Test
    public void userAndCityAreReadFromJsonWithDefaults() throws Exception {
        UserData user = new UserData(new JSONObject("{\"uid\":\"1001\",\"name\":\"ivanova\",\"rating\":null}"));
        assertEquals("1001", user.getUid());
        // rating is JSON null, so it reads as empty; picture is absent and also reads as empty.
        assertEquals("", user.getRating());
        assertEquals("", user.getPicture());
        // Equal although the other user has picture as the text "null" and no rating, since both
        // sides end up with the same empty values.
        assertTrue(user.equals(new UserData(new JSONObject("{\"uid\":\"1001\",\"name\":\"ivanova\",\"picture\":\"null\"}"))));
        assertFalse(user.equals(new UserData(new JSONObject("{\"uid\":\"1002\",\"name\":\"ivanova\"}"))));
        assertFalse(user.equals((UserData) null));

        AppUserData appUser = new AppUserData("1001", "ivanova", "4.9", "", "Анна Иванова", "active", "a@shop.example", "+79001234567", "true");
        assertEquals(0, appUser.getCityId());
        appUser.setCity(new City(new JSONObject("{\"cityId\":25,\"cityName\":\"Владивосток\"}")));
        assertEquals(25, appUser.getCityId());
        assertEquals("Владивосток", appUser.getCityName());
        // A cityId that is not a number falls back to 0, the same value as before any city is set.
        assertEquals(0, new City(new JSONObject("{\"cityId\":\"many\"}")).id);
    }

    @Test
    public void jsonValuesFallBackToEmptyAndZero() throws Exception {
        JSONObject json = new JSONObject("{\"name\":\"Анна\",\"gone\":null,\"text\":\"null\",\"count\":\"12\"}");
        assertEquals("Анна", DataHelper.getStringFromJson(json, "name"));
        assertEquals("", DataHelper.getStringFromJson(json, "gone"));
        assertEquals("", DataHelper.getStringFromJson(json, "text"));
        assertEquals("", DataHelper.getStringFromJson(json, "missing"));
        assertEquals(12, DataHelper.getIntFromJson(json, "count"));
        // "Анна" cannot be parsed as a number, so the int reader gives 0 rather than throwing.
        assertEquals(0, DataHelper.getIntFromJson(json, "name"));
        assertEquals(0, DataHelper.getIntFromJson(json, "missing"));
    }

    @Test
    public void formatDateShowsTimeForTodayAndDateForOtherDays() {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date today = new Date();
        // Both sides use the default locale, so the expectation follows whatever locale the test
        // JVM has.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(today), DataHelper.formatDate(input.format(today), true));

        // For a day other than today, the flag true gives date and time, e.g. 2020-02-03 09:05:00
        // becomes 03.02.2020 09:05; false drops the time.
        assertEquals("03.02.2020 09:05", DataHelper.formatDate("2020-02-03 09:05:00", true));
        assertEquals("03.02.2020", DataHelper.formatDate("2020-02-03 09:05:00", false));
        assertEquals("", DataHelper.formatDate("вчера", true));
        assertEquals("", DataHelper.formatDate(null, true));
    }

    @Test
    public void canOpenUrlOnlyForExactTrueAndPhoneLengthIsChecked() {
        assertTrue(new AppUserData("1", "a", "", "", "", "", "", "", "true").getCanOpenUrl());
        // Only lowercase "true" counts; "TRUE" and null both give false.
        assertFalse(new AppUserData("1", "a", "", "", "", "", "", "", "TRUE").getCanOpenUrl());
        assertFalse(new AppUserData("1", "a", "", "", "", "", "", "", null).getCanOpenUrl());

        assertFalse(AppUserData.isValidPhoneNumber(""));
        // 12 digits in 17 characters pass, while the next line's 13 digits in 18 characters fail.
        assertTrue(AppUserData.isValidPhoneNumber("+7 900 123-45-678"));
        assertFalse(AppUserData.isValidPhoneNumber("+7 900 123-45-6789"));
    }
}
