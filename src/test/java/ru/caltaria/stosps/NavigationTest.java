/*
 * Exercises how MainActivity moves between pages: the bottom bar, the back button and key, deep
 * links, the URL bar, the long-press link menu, reload on reconnect and pausing. Extra catalog
 * views are opened on top of the main one, and the tests check both which view is active and which
 * URL its WebView last loaded. Page events are fed by calling the WebView client directly, while
 * network and clipboard state come from Robolectric shadows.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.caltaria.stosps.Catalog.CatalogView;
import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Core.VolleySingleton;

/** Bottom navigation, back, deep links, the URL bar, the link menu, refresh and going to the background. */
public class NavigationTest extends AppHost {

    /**
     * The last URL given to loadUrl on that view's WebView, as recorded by the shadow.
     */
    private static String loadedUrl(CatalogView catalogView) {
        return shadowOf(catalogView.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void bottomBarOpensItsPagesAndDropsExtraViews() {
        MainActivity activity = launch();
        CatalogView mainView = activity.getActiveCatalogView();
        // Each row holds a menu item id as text and the path it should load; home's path is empty,
        // so it loads BASE_URL itself.
        String[][] pages = {
                {String.valueOf(R.id.navigationGet), "/get"},
                {String.valueOf(R.id.navigationOrdersList), "/megaorder"},
                {String.valueOf(R.id.navigationMessage), "/dialog"},
                {String.valueOf(R.id.navigationHome), ""}};
        for (String[] page : pages) {
            // An extra view is opened before every click, so each bar item has to drop it.
            activity.openUrlInNewCatalogView(MainActivity.BASE_URL + "/extra", MainActivity.BASE_URL);

            activity.findViewById(Integer.parseInt(page[0])).performClick();

            assertSame(mainView, activity.getActiveCatalogView());
            // Child 1 of the main layout is the main view's swipe refresh again, so the extra view
            // was removed from the layout.
            assertSame(mainView.getSwipeRefresh(), activity.mainLayout.getChildAt(1));
            assertEquals(MainActivity.BASE_URL + page[1], loadedUrl(mainView));
        }
    }

    @Test
    public void backGoesBackInHistoryToDialogListClosesExtraViewThenLeaves() {
        MainActivity activity = launch();
        CatalogView mainView = activity.getActiveCatalogView();
        ShadowWebView mainWebView = shadowOf(mainView.getWebView());
        // The shadow reports back history, and the button is refreshed to match it.
        mainWebView.setCanGoBack(true);
        activity.updateBackButtonView();
        assertTrue(activity.backMenuButton.isEnabled());

        activity.findViewById(R.id.navigationBack).performClick();
        // The back item uses WebView history when there is some, giving one goBack call.
        assertEquals(1, mainWebView.getGoBackInvocations());

        mainWebView.setCanGoBack(false);
        // With no history and a single dialog open, the back key goes to the dialog list, e.g.
        // /dialog/5 becomes /dialog.
        mainView.openUrl(MainActivity.BASE_URL + "/dialog/5", null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.BASE_URL + "/dialog", loadedUrl(mainView));

        activity.openUrlInNewCatalogView(MainActivity.BASE_URL + "/extra", MainActivity.BASE_URL);
        // With an extra view open, back closes it and returns to the main view without finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(mainView, activity.getActiveCatalogView());
        assertFalse(activity.isFinishing());

        // On the main view with no history and not in a dialog, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksOpenTheirPagesOnHttpsWithTheDevHostMapped() {
        // A caltaria link on the dev host maps to BASE_URL with the same path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caltaria://dev.100sp/dialog/5"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals(MainActivity.BASE_URL + "/dialog/5", loadedUrl(controller.get().getActiveCatalogView()));

        String host = Uri.parse(MainActivity.BASE_URL).getAuthority();
        // For any other host, the caltaria scheme becomes https and the host is kept; newIntent
        // delivers the link to the running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("caltaria://" + host + "/get")));
        assertEquals("https://" + host + "/get", loadedUrl(controller.get().getActiveCatalogView()));
    }

    @Test
    public void urlBarShowsOnChangeCityOnlyForTrustedUserAndOpensTypedUrl() {
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        WebView webView = catalogView.getWebView();
        String changeCity = MainActivity.BASE_URL + "/site/changeCity?return=/";

        // On the change-city page the URL bar stays hidden while no au or canOpenUrl is stored.
        catalogView.getWebViewClient().onPageStarted(webView, changeCity, null);
        assertEquals(View.GONE, activity.urlStringLayout.getVisibility());

        // With an au and canOpenUrl "true" stored, the same page shows the bar.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("au", KNOWN_COOKIE).putString("canOpenUrl", "true").commit();
        catalogView.getWebViewClient().onPageStarted(webView, changeCity, null);
        assertEquals(View.VISIBLE, activity.urlStringLayout.getVisibility());

        activity.editTextUrl.setText(MainActivity.BASE_URL + "/typed");
        // Pressing Enter in the field loads exactly the typed text.
        activity.editTextUrl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(MainActivity.BASE_URL + "/typed", loadedUrl(catalogView));
    }

    @Test
    public void longPressOnLinkOffersShareAndCopy() {
        MainActivity activity = launch();
        WebView webView = activity.getActiveCatalogView().getWebView();
        String link = MainActivity.BASE_URL + "/product/42";
        // The shadow's hit test result makes the long press look as if it landed on a link.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));

        // The listener reports the long press as handled.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(R.id.shareLink)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose text extra is the link.
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(activity.onContextItemSelected(new RoboMenuItem(R.id.copyLink)));
        // Copy puts the link in the first clip item and shows a toast.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ссылка скопирована в буфер обмена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectReloadsCurrentPage() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.getActiveCatalogView().getWebView());
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the test.
        NetworkInfo connected = connectivityManager.getActiveNetworkInfo();

        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // Broadcasts are delivered on the main looper, hence the idle after each one.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the connection does not reload.
        assertEquals(0, webView.getReloadInvocations());

        shadowOf(connectivityManager).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Regaining it reloads once and shows the refresh spinner.
        assertEquals(1, webView.getReloadInvocations());
        assertTrue(activity.getActiveCatalogView().getSwipeRefresh().isRefreshing());
    }

    @Test
    public void goingToBackgroundCancelsRequestsAndSilencesServerErrors() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A queued request whose handlers do nothing; only its cancelled state matters.
        StringRequest pending = new StringRequest(MainActivity.BASE_URL + "/slow", response -> { }, error -> { });
        VolleySingleton.getInstance().getRequestQueue().add(pending);

        // Pausing cancels queued Volley requests and makes later server error toasts silent.
        controller.pause();
        AppController.getInstance().showServerErrorToast();

        assertTrue(pending.isCanceled());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
