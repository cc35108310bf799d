package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.caltaria.stosps.Catalog.CatalogView;
import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Core.FeedbackPopUpController;
import ru.caltaria.stosps.DataModel.AppUserData;
import ru.caltaria.stosps.FirebaseCloudMessaging.SpFirebaseInstanceIDService;
import ru.caltaria.stosps.Network.UserDataRequester;

/** Login sync, token refresh and request errors against the shop API stand-in. */
public class LoginSyncTest extends AppHost {

    private static SharedPreferences preferences() {
        // The default preferences, where the app keeps au, auth and canOpenUrl; tests seed and
        // inspect them here.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pageWithAuCookieSyncsUserAndPageWithoutItLogsOut() throws Exception {
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        WebView webView = catalogView.getWebView();
        // The cookie is set before onPageFinished so that it is already there when the page
        // reports done.
        CookieManager.getInstance().setCookie(MainActivity.BASE_URL, "au=" + KNOWN_COOKIE);

        catalogView.getWebViewClient().onPageFinished(webView, MainActivity.BASE_URL);
        // Waits for both effects: device info reaching the server, and the app holding the auth
        // the server issued for this cookie.
        await(() -> server.deviceInfo(KNOWN_COOKIE) != null && server.issuedAuth(KNOWN_COOKIE).equals(AppController.getAuth()));

        assertEquals(KNOWN_COOKIE, AppController.getWebAuth());
        AppUserData user = AppController.getInstance().getAppUser();
        assertEquals("ivanova", user.getName());
        assertEquals("Анна Иванова", user.getFullName());
        assertTrue(user.getCanOpenUrl());
        assertEquals(1700000000000L, FeedbackPopUpController.getDatesSharedPreferences().getLong("firstLoginDate", 0));
        assertEquals(server.issuedAuth(KNOWN_COOKIE), AppController.getAuth());
        assertEquals("android_firebase", server.deviceInfo(KNOWN_COOKIE).get("osType").getAsString());

        CookieManager.getInstance().removeAllCookies(null);
        // With all cookies removed, the same page event now finds no au.
        catalogView.getWebViewClient().onPageFinished(webView, MainActivity.BASE_URL);
        await(() -> server.issuedAuth(KNOWN_COOKIE) == null);

        assertNull(server.issuedAuth(KNOWN_COOKIE));
        assertNull(AppController.getInstance().getAppUser());
        // Logging out also empties the default preferences entirely.
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void tokenRefreshSendsDeviceInfoAndStoresTheAnsweredAuth() throws Exception {
        String loginAuth = server.issueAuth(OTHER_KNOWN_COOKIE);
        // Login state is seeded straight into preferences, with an auth the server really issued,
        // instead of going through a page.
        preferences().edit().putString("au", OTHER_KNOWN_COOKIE).putString("auth", loginAuth).commit();

        // onTokenRefresh is called directly on a created service.
        Robolectric.buildService(SpFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The wait ends once the app's auth differs from the seeded one; that new auth must then
        // match the server's latest issue.
        await(() -> !loginAuth.equals(AppController.getAuth()));

        assertNotNull(server.deviceInfo(OTHER_KNOWN_COOKIE));
        assertNotEquals(loginAuth, AppController.getAuth());
        assertEquals(server.issuedAuth(OTHER_KNOWN_COOKIE), AppController.getAuth());
    }

    @Test
    public void refusedTokenClearsStoredDataAfterOneRetry() throws Exception {
        launch();
        // Seeds a stored auth of "refused"; the test then waits for the web auth to be cleared and
        // expects every preference to be removed.
        preferences().edit().putString("au", KNOWN_COOKIE).putString("auth", "refused").commit();

        Robolectric.buildService(SpFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        await(() -> AppController.getWebAuth() == null);

        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void offlineRequestSendsNothingAndStopsTheSpinner() {
        MainActivity activity = launch();
        preferences().edit().putString("au", KNOWN_COOKIE).commit();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default network and the active network info are switched off, so the
        // connectivity check sees no network.
        shadowOf(connectivityManager).setDefaultNetworkActive(false);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipeRefresh = activity.getActiveCatalogView().getSwipeRefresh();
        // The spinner is turned on first so the test can see the request turn it off.
        swipeRefresh.setRefreshing(true);

        // No await follows, so the offline toast and stopping the spinner happen synchronously
        // inside makeRequest.
        new UserDataRequester(() -> { }).makeRequest(swipeRefresh);

        assertEquals("Нет соединения с интернетом", ShadowToast.getTextOfLatestToast());
        assertFalse(swipeRefresh.isRefreshing());
    }
}
