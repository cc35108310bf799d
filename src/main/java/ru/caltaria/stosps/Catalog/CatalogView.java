/*
 * Builds the catalog screen: a WebView inside a pull-to-refresh layout, with JavaScript, DOM
 * storage and zoom turned on and a marker added to its user agent. The WebView is wired to
 * CatalogWebViewClient, CatalogWebChromeClient and a JavaScript bridge, and each of them receives
 * this object. The object keeps the page URL the app treats as current and copies it into the
 * activity's URL field. It also keeps the URL of the last long-pressed link. Navigation goes
 * through openUrl, which lets the client's processUrl intercept a URL before it loads. Going back
 * from a numbered dialog page reloads the dialog list and clears the history once that load
 * finishes.
 */
package ru.caltaria.stosps.Catalog;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import ru.caltaria.stosps.MainActivity;
import ru.caltaria.stosps.R;

public class CatalogView
{
    private final MainActivity mainActivity;
    private final SwipeRefreshLayout swipeRefresh;
    private final WebView catalogWebView;
    /**
     * Set by setCurrentUrl, which is called from openUrl, from the client's processUrl and from
     * webViewGoBack; it is null until the first of these runs.
     */
    private String currentUrl;
    /**
     * Written only by the long-click handler, and only for link anchors.
     */
    private String selectedUrl;
    /**
     * One-shot flag: setClearHistory sets it and clearHistoryIfNeeded consumes it after the next
     * page finishes.
     */
    private boolean clearHistory;
    private final CatalogWebViewClient catalogWebViewClient;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener;

    public CatalogView(MainActivity activity) {
        this.mainActivity = activity;

        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // The spinner is shown here because refreshWebView calls this listener directly,
                // and calling the listener does not start the spinner by itself.
                swipeRefresh.setRefreshing(true);
                catalogWebView.reload();
            }
        };

        ViewGroup.MarginLayoutParams swipeRefreshViewParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Bottom margin of 51 dp converted to pixels for this screen, e.g. 102 px at a density of
        // 2.0, leaving that gap below the page.
        swipeRefreshViewParams.setMargins(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, activity.getResources().getDisplayMetrics()));
        this.swipeRefresh = new SwipeRefreshLayout(mainActivity);
        swipeRefresh.setLayoutParams(swipeRefreshViewParams);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.primaryColor);
        // Pull distance, in pixels, that must be reached before a refresh starts.
        swipeRefresh.setDistanceToTriggerSync(500);

        catalogWebView = new WebView(mainActivity);
        catalogWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Kept in a field because openUrl calls its processUrl directly.
        catalogWebViewClient = new CatalogWebViewClient(this);
        catalogWebView.setWebViewClient(catalogWebViewClient);
        catalogWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        catalogWebView.setWebChromeClient(new CatalogWebChromeClient(this));
        catalogWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        catalogWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                WebView.HitTestResult hr = ((WebView)view).getHitTestResult();
                // Only link anchors are handled: the link target is stored for getSelectedUrl
                // before the context menu opens, and true consumes the press. For any other hit,
                // false keeps the default long-press behaviour.
                if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    selectedUrl = hr.getExtra();
                    catalogWebView.showContextMenu();
                    return true;
                }

                return false;
            }
        });
        catalogWebView.addJavascriptInterface(new JavaScriptInterface(this), JavaScriptInterface.ANDROID_JS_INTERFACE);

        WebSettings webSettings = catalogWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Adds a fixed app marker to the platform's default user agent instead of replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + "sp-mobile-app ver-152");

        swipeRefresh.addView(catalogWebView);
    }

    public boolean canWebViewGoBack()
    {
        // A dialog page counts as back-navigable even with no history, because webViewGoBack turns
        // it into a load of the dialog list.
        return CatalogWebViewClient.isDialogViewPage(currentUrl) || catalogWebView.canGoBack();
    }

    public MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public void setCurrentUrl(String url, boolean checkForDevUrl)
    {
        // Only openUrl asks for the dev-host rewrite; processUrl has already rewritten the URL it
        // passes.
        currentUrl = checkForDevUrl ? replaceDevUrl(url) : url;
        // The activity's URL field may not exist, so it is updated only when present.
        if (mainActivity.editTextUrl != null) {
            mainActivity.editTextUrl.setText(currentUrl);
        }
    }

    public String getCurrentUrl()
    {
        return currentUrl;
    }

    public String getSelectedUrl()
    {
        return selectedUrl;
    }

    public SwipeRefreshLayout getSwipeRefresh()
    {
        return swipeRefresh;
    }

    public WebView getWebView()
    {
        return catalogWebView;
    }

    public void clearHistoryIfNeeded()
    {
        if (clearHistory) {
            clearHistory = false;
            // Called from onPageFinished, so the history is cleared only once the newly loaded
            // page is in place.
            getWebView().clearHistory();
        }
    }

    public void setClearHistory()
    {
        clearHistory = true;
    }

    public void webViewGoBack()
    {
        // Example: from BASE_URL/dialog/42, going back loads BASE_URL/dialog, and the history is
        // cleared when that load finishes, so another back does not return to /dialog/42. The bare
        // /dialog URL does not match the dialog-page pattern, so later backs use ordinary history.
        if (CatalogWebViewClient.isDialogViewPage(currentUrl)) {
            setClearHistory();
            setCurrentUrl(MainActivity.BASE_URL + "/dialog", false);
            catalogWebView.loadUrl(getCurrentUrl());
        } else if (catalogWebView.canGoBack()) {
            catalogWebView.goBack();
        }
    }

    public void refreshWebView()
    {
        // Posting puts the refresh on the UI thread's queue, so it can be asked for from any
        // thread and runs after pending layout work.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run()
            {
                refreshListener.onRefresh();
            }
        });
    }

    public void openUrl(String url, String referer)
    {
        setCurrentUrl(url, true);
        // The spinner starts before processUrl; when processUrl handles the URL itself, for
        // example by sharing it or opening another app, nothing is loaded here.
        swipeRefresh.setRefreshing(true);
        if (catalogWebViewClient.processUrl(url)) {
            return;
        }

        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        // The Referer header is sent only when a referring URL is given.
        if (referer != null) {
            requestHeaders.put("Referer", referer);
        }

        catalogWebView.loadUrl(url, requestHeaders);
    }

    public String replaceDevUrl(String url)
    {
        // Replaces an http or https dev-host prefix with BASE_URL and keeps the rest of the URL; a
        // URL without that prefix comes back unchanged.
        return url.replaceAll("(http|https)://dev.100sp", MainActivity.BASE_URL);
    }

    public CatalogWebViewClient getWebViewClient()
    {
        return catalogWebViewClient;
    }
}
