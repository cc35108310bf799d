package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import org.junit.Test;

public class AppStartTest extends AppHost {

    @Test
    public void startLoadsHomePageWithCookiesAndBackDisabled() {
        MainActivity activity = launch();

        assertEquals(MainActivity.BASE_URL, shadowOf(activity.getActiveCatalogView().getWebView()).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(MainActivity.BASE_URL);
        assertTrue(cookies, cookies.contains("site_mobile_version=1"));
        assertTrue(cookies, cookies.contains("mobileAppFeatures={\"catchFeedbackPopUpLink\":1"));
        assertFalse(activity.backMenuButton.isEnabled());
    }
}
