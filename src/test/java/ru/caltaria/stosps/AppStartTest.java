/*
 * Checks what a fresh MainActivity shows: the home page loaded in the active view with the site's
 * cookies set, back disabled, mixed content refused and the bottom bar fully on screen, then the
 * two ways the splash goes away.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;

import java.time.Duration;

public class AppStartTest extends AppHost {

    @Test
    public void startLoadsHomePageWithCookiesAndBackDisabled() {
        MainActivity activity = launch();

        assertEquals(MainActivity.BASE_URL, shadowOf(activity.getActiveCatalogView().getWebView()).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(MainActivity.BASE_URL);
        assertTrue(cookies, cookies.contains("site_mobile_version=1"));
        // Only the start of the JSON value is matched, so more features may follow it in the
        // cookie.
        assertTrue(cookies, cookies.contains("mobileAppFeatures={\"catchFeedbackPopUpLink\":1"));
        assertFalse(activity.backMenuButton.isEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.getActiveCatalogView().getWebView().getSettings().getMixedContentMode());

        View bar = activity.findViewById(R.id.navigationView);
        int[] location = new int[2];
        // location[1] is the bar's top in window coordinates; adding its height gives the bottom
        // edge, which must not pass below the decor view.
        bar.getLocationInWindow(location);
        assertTrue(bar.getHeight() > 0);
        assertTrue(location[1] + bar.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void splashHidesWhenThePageShowsOrAfterEightSeconds() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        WebView webView = activity.getActiveCatalogView().getWebView();
        activity.getActiveCatalogView().getWebViewClient().onPageCommitVisible(webView, MainActivity.BASE_URL);
        assertEquals(View.GONE, activity.splash.getVisibility());

        // A second launch with no page commit, so only the timer can hide this splash.
        activity = launch();
        // Seven seconds in, the splash is still shown and one more second hides it, so the delay
        // ends after 7 seconds and by 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.splash.getVisibility());
    }
}
