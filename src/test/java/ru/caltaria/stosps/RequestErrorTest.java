/*
 * Drives StandardErrorListener and UserDataRequester with the device offline, reading results from
 * Robolectric's toast shadow and the default shared preferences. launchOffline must run first in
 * each test: it fills the preferences field that failTwice writes to and removes the active
 * network. failTwice fails one listener twice and returns only the second toast, so error kinds
 * can be told apart by message, by silence, or by wiped preferences.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import ru.caltaria.stosps.Core.API;
import ru.caltaria.stosps.Network.StandardErrorListener;
import ru.caltaria.stosps.Network.UserDataRequester;

/** StandardErrorListener's single retry and per-error branches, and Request's checks before sending. */
public class RequestErrorTest extends AppHost {
    private static final String OFFLINE = "Нет соединения с интернетом";
    private static final String SERVER_ERROR = "Не удалось установить соединение с сервером!";

    private SharedPreferences preferences;

    private MainActivity launchOffline() {
        MainActivity activity = launch();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the first failure is expected to toast the OFFLINE message.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        return activity;
    }

    /** Fails one request twice: the first failure retries it, the second is handled. */
    private String failTwice(VolleyError error) {
        // Stored on every call because an auth failure empties all preferences; commit writes it
        // before the listener runs.
        preferences.edit().putString("au", KNOWN_COOKIE).commit();
        StandardErrorListener listener = new StandardErrorListener(MainActivity.BASE_URL + API.PROFILE, new JSONObject(), new UserDataRequester(() -> { }));
        listener.onErrorResponse(error);
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // Cleared so that a second failure showing no toast returns null rather than the first
        // toast.
        ShadowToast.reset();
        listener.onErrorResponse(error);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstFailureRetriesThroughTheRequestAndStopsTheSpinner() {
        SwipeRefreshLayout swipeRefresh = launchOffline().getActiveCatalogView().getSwipeRefresh();
        preferences.edit().putString("au", KNOWN_COOKIE).commit();
        swipeRefresh.setRefreshing(true);

        // The spinner variant: although the first failure retries, the test requires the spinner
        // to stop at once.
        new StandardErrorListener(MainActivity.BASE_URL + API.PROFILE, null, new UserDataRequester(() -> { }), swipeRefresh)
                .onErrorResponse(new TimeoutError());

        assertFalse(swipeRefresh.isRefreshing());
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondFailureIsHandledByItsKind() {
        launchOffline();

        assertEquals(SERVER_ERROR, failTwice(new TimeoutError()));
        assertEquals(SERVER_ERROR, failTwice(new NoConnectionError(new IOException("Connection refused"))));
        assertEquals(SERVER_ERROR, failTwice(new NoConnectionError()));
        // A ServerError shows no toast and, unlike the auth cases below, keeps the stored au
        // value.
        assertNull(failTwice(new ServerError()));
        assertEquals(KNOWN_COOKIE, preferences.getString("au", null));

        failTwice(new AuthFailureError());
        assertTrue(preferences.getAll().isEmpty());
        // A NoConnectionError whose cause reports no authentication challenge empties preferences
        // like AuthFailureError, unlike the refused connection above.
        failTwice(new NoConnectionError(new IOException("No authentication challenges found")));
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void nothingIsSentWithoutWebAuth() {
        SwipeRefreshLayout swipeRefresh = launchOffline().getActiveCatalogView().getSwipeRefresh();
        swipeRefresh.setRefreshing(true);

        // This test stores no au value, so makeRequest is expected to send nothing: no toast, and
        // the spinner stays on.
        new UserDataRequester(() -> { }).makeRequest(swipeRefresh);

        assertTrue(swipeRefresh.isRefreshing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
