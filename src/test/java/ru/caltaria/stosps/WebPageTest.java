/*
 * Exercises MainActivity's catalog WebView layer under Robolectric: CatalogWebViewClient's URL
 * routing and error callbacks, and the JavaScriptInterface calls a page makes. Each test launches
 * the activity, takes the active CatalogView and reads effects through shadows: started intents, a
 * WebView's last loaded URL, window brightness, badges and fragments. Started intents are taken
 * one at a time from the shadow's queue, so each routed URL is checked right after it is handled.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import ru.caltaria.stosps.Catalog.CatalogView;
import ru.caltaria.stosps.Catalog.CatalogWebViewClient;
import ru.caltaria.stosps.Catalog.JavaScriptInterface;
import ru.caltaria.stosps.Core.FeedbackPopUpController;

/** In-page URL routing, web menu calls, page errors, and the routing rules. */
public class WebPageTest extends AppHost {

    /**
     * Removes the next started intent from the shadow's queue, requires it to be a chooser, and
     * returns the intent wrapped inside it.
     */
    private static Intent chooserTarget(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void routingSharesHandsOutLinksRatesSetsBrightnessOpensExtraViewsAndLoadsOwnPages() {
        installBrowser();
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        WebView webView = catalogView.getWebView();
        CatalogWebViewClient client = catalogView.getWebViewClient();

        // The share text follows "share="; the test requires it to reach the chooser unchanged,
        // spaces and embedded URL included.
        assertTrue(client.shouldOverrideUrlLoading(webView, "caltaria://share=Скидки на " + MainActivity.BASE_URL));
        assertEquals("Скидки на " + MainActivity.BASE_URL, chooserTarget(activity).getStringExtra(Intent.EXTRA_TEXT));

        // A foreign host leaves the app through a chooser whose wrapped view intent is pinned to
        // the browser package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/place"));
        Intent outside = chooserTarget(activity);
        assertEquals("https://maps.example/place", outside.getDataString());
        assertEquals("org.example.browser", outside.getPackage());

        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.BASE_URL + "/rateMobileAppNative"));
        // Fragment commits run later; executing them now lets findFragmentByTag see the rating
        // dialog.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("likeAppDialog"));

        // Own pages return false so the WebView loads them itself; the card page sets full
        // brightness 1.0 and the next page puts back -1.0, the value that leaves brightness to the
        // system.
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.BASE_URL + "/user/myCard"));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.BASE_URL + "/catalog"));
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(MainActivity.BASE_URL + "/catalog", catalogView.getCurrentUrl());

        // The Java literal yields the JSON text /product/\\d+, parsed to the regex /product/\d+;
        // from /catalog the link /product/7 matches, so a new CatalogView becomes active and loads
        // it.
        page(catalogView).openNewWebViewPatterns("[{\"fromUrlPattern\":\"/catalog\",\"toUrlPattern\":\"/product/\\\\d+\"}]");
        assertTrue(client.shouldOverrideUrlLoading(webView, MainActivity.BASE_URL + "/product/7"));
        CatalogView extraView = activity.getActiveCatalogView();
        assertNotSame(catalogView, extraView);
        assertEquals(MainActivity.BASE_URL + "/product/7", shadowOf(extraView.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void routingRules() {
        installBrowser();
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        CatalogWebViewClient client = catalogView.getWebViewClient();
        String httpsBase = MainActivity.BASE_URL.replace("http:", "https:");

        // These three stay in the WebView (false) and start nothing, as the null check after them
        // confirms.
        assertFalse(client.processUrl(MainActivity.BASE_URL + "/megaorder"));
        assertFalse(client.processUrl(httpsBase + "/megaorder"));
        assertFalse(client.processUrl("https://securepayments.sberbank.ru/pay?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.processUrl(MainActivity.BASE_URL + "/payment/halva?order=1"));
        assertEquals(MainActivity.BASE_URL + "/payment/halva?order=1", chooserTarget(activity).getDataString());
        // Both URLs hold the own or payment address only in their query, yet must still go out, so
        // a match anywhere in the string is not enough.
        for (String foreign : new String[] {"https://maps.example/?from=" + MainActivity.BASE_URL, "https://maps.example/?back=https://securepayments.sberbank.ru/pay"}) {
            assertTrue(client.processUrl(foreign));
            assertEquals(foreign, chooserTarget(activity).getDataString());
        }

        // /dialog/12 counts as a dialog page even over https with a query; bare /dialog does not.
        assertTrue(CatalogWebViewClient.isDialogViewPage(httpsBase + "/dialog/12?from=push"));
        assertFalse(CatalogWebViewClient.isDialogViewPage(MainActivity.BASE_URL + "/dialog"));

        // The rule depends on both URLs: from /catalog/5, /product/1 opens a new view and
        // /megaorder does not, while from /get the same product link stays.
        catalogView.setCurrentUrl(MainActivity.BASE_URL + "/catalog/5", false);
        page(catalogView).openNewWebViewPatterns("[{\"fromUrlPattern\":\"/catalog\",\"toUrlPattern\":\"/product\"}]");
        assertFalse(client.isOpenInNewCatalogView(MainActivity.BASE_URL + "/megaorder", catalogView));
        assertTrue(client.isOpenInNewCatalogView(MainActivity.BASE_URL + "/product/1", catalogView));
        catalogView.setCurrentUrl(MainActivity.BASE_URL + "/get", false);
        assertFalse(client.isOpenInNewCatalogView(MainActivity.BASE_URL + "/product/1", catalogView));

        catalogView.setCurrentUrl(MainActivity.BASE_URL + "/catalog/5", false);
        // After a truncated pattern list, the /catalog to /product rule set before no longer
        // applies.
        page(catalogView).openNewWebViewPatterns("[{\"fromUrlPattern\":");
        assertFalse(client.isOpenInNewCatalogView(MainActivity.BASE_URL + "/product/1", catalogView));
    }

    @Test
    public void webMenuCallsSwitchRefreshShareOpenBrowserFeedbackAndPopUp() {
        installBrowser();
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        JavaScriptInterface page = page(catalogView);

        page.openMenu();
        assertFalse(catalogView.getSwipeRefresh().isEnabled());
        page.closeMenu();
        assertTrue(catalogView.getSwipeRefresh().isEnabled());

        page.share();
        assertEquals(MainActivity.BASE_URL, chooserTarget(activity).getStringExtra(Intent.EXTRA_TEXT));

        // Unlike routed links, this goes straight to the browser package without a chooser.
        page.openSiteInBrowser();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.BASE_URL, browser.getDataString());
        assertEquals("org.example.browser", browser.getPackage());

        // Feedback loads in the same WebView with brand, model, OS release and the app version
        // code in the query.
        page.feedback();
        assertEquals(MainActivity.BASE_URL + "/feedback?model=" + Build.BRAND + " " + Build.MODEL
                        + "&osVersion=" + Build.VERSION.RELEASE + "&appVersionCode=152",
                shadowOf(catalogView.getWebView()).getLastLoadedUrl());

        page.menuClick();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("likeAppDialog"));
        // Backdates the first login by 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, eight days; the
        // same click that showed no rating dialog before now shows it.
        FeedbackPopUpController.addFirstLoginDateIfThereIsNo(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        page.menuClick();
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("likeAppDialog"));
    }

    @Test
    public void badgesShowCountsAndHideAtZero() {
        MainActivity activity = launch();
        JavaScriptInterface page = page(activity.getActiveCatalogView());

        // Badges show the number passed; zero hides them rather than showing 0.
        page.unreadMessages(3);
        page.ordersCountForPickUp(2);
        assertTrue(activity.messagesBadge.isVisible());
        assertEquals(3, activity.messagesBadge.getNumber());
        assertTrue(activity.getBadge.isVisible());
        assertEquals(2, activity.getBadge.getNumber());

        page.unreadMessages(0);
        page.ordersCountForPickUp(0);
        assertFalse(activity.messagesBadge.isVisible());
        assertFalse(activity.getBadge.isVisible());
    }

    @Test
    public void pageErrorsClearCacheOnServerErrorAndStopTheSpinner() {
        MainActivity activity = launch();
        // A new catalog view is opened so its spinner is running when the errors arrive.
        activity.openUrlInNewCatalogView(MainActivity.BASE_URL + "/extra", MainActivity.BASE_URL);
        CatalogView catalogView = activity.getActiveCatalogView();
        WebView webView = catalogView.getWebView();
        CatalogWebViewClient client = catalogView.getWebViewClient();

        // A 404 leaves the WebView cache alone while a 502 clears it.
        client.onReceivedHttpError(webView, null, response(404));
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        client.onReceivedHttpError(webView, null, response(502));
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        assertTrue(catalogView.getSwipeRefresh().isRefreshing());
        // The test passes a null request and error and still requires the spinner to stop.
        client.onReceivedError(webView, null, null);
        assertFalse(catalogView.getSwipeRefresh().isRefreshing());
    }

    /**
     * Builds an empty HTML response with the given status; the platform constructor rejects a
     * status outside 100–599 or an empty reason phrase, hence "Error".
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
