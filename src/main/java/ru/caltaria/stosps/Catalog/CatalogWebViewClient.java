/*
 * Steers the catalog WebView's navigation and page lifecycle. URLs the WebView asks about, and
 * URLs opened through CatalogView.openUrl, go through processUrl. It rewrites dev hosts, handles
 * the share scheme, sends URLs outside the allowed hosts to other apps, shows the rating popup,
 * sets screen brightness, and decides whether a URL opens in a new catalog view or loads here.
 * When a page becomes visible or finishes, the site's cookies are read to keep the stored au value
 * and the app user in step, either by fetching user data or by logging out. Other callbacks drive
 * the refresh spinner, the back button and the URL bar, and report SSL errors to Crashlytics.
 */
package ru.caltaria.stosps.Catalog;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.caltaria.stosps.Core.API;
import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Core.CallbackCaller;
import ru.caltaria.stosps.Core.FeedbackPopUpController;
import ru.caltaria.stosps.Core.VolleySingleton;
import ru.caltaria.stosps.MainActivity;
import ru.caltaria.stosps.Network.Request;
import ru.caltaria.stosps.Network.StandardErrorListener;
import ru.caltaria.stosps.Network.UserDataRequester;
import ru.caltaria.stosps.R;

public class CatalogWebViewClient extends WebViewClient
{
    private MainActivity mainActivity;
    private CatalogView catalogView;
    /**
     * Empty until setOpenNewWebViewUrlPatterns is called, so by default no link opens a new
     * catalog view.
     */
    private FromToUrlPattern[] openNewWebViewUrlPatterns;
    private ExitAccountRequest exitAccountRequest = new ExitAccountRequest();
    /**
     * Created with an empty callback.
     */
    private UserDataRequester userDataRequester = new UserDataRequester(new CallbackCaller() {
        @Override
        public void callback() {}
    });

    public static String STO_SP_SCHEME = "caltaria";
    private static String BASE_URL_PATTERN_HTTP = MainActivity.BASE_URL.replace(".", "\\.").replace("https:", "http:");
    private static String BASE_URL_PATTERN_HTTPS = MainActivity.BASE_URL.replace(".", "\\.").replace("http:", "https:");
    /**
     * Set by the first visible page and never cleared here, so only SSL errors before any page has
     * been shown are reported.
     */
    private boolean onPageCommitVisibleTriggered = false;
    public static boolean HAS_MADE_USER_DATA_UPDATE_REQUEST = false;

    public CatalogWebViewClient(CatalogView catalogView)
    {
        this.catalogView = catalogView;
        this.mainActivity = catalogView.getMainActivity();
        this.openNewWebViewUrlPatterns = new FromToUrlPattern[0];
    }

    /**
     * Resolves the URL's host with a blocking DNS lookup, which is why it runs only on the
     * background thread started in onReceivedSslError. Any failure, including a null or malformed
     * URL, logs a fallback text and the error message.
     */
    private void addIpToLogs(String url)
    {
        String host = null;
        String error = null;
        try {
            URL urlObj = new URL(url);
            String hostString = urlObj.getHost();
            host = InetAddress.getByName(hostString).getHostAddress();
        } catch (Throwable e) {
            host = "Не удалось получить ip";
            error = e.getMessage();
        }

        FirebaseCrashlytics.getInstance().log("host ip: " + host);
        if (error != null) {
            FirebaseCrashlytics.getInstance().log("host ip error: " + error);
        }
    }

    /**
     * A failure while reading the VPN state is logged as a fallback text and does not escape into
     * the SSL error report.
     */
    private void addVpnStatusToLogs()
    {
        String vpnStatus = null;
        String error = null;
        try {
            vpnStatus = String.valueOf(AppController.getInstance().isVpnOn());
        } catch (Throwable e) {
            vpnStatus = "Не удалось получить статус vpn";
            error = e.getMessage();
        }

        FirebaseCrashlytics.getInstance().log("VPN transport is: " + vpnStatus);
        if (error != null) {
            FirebaseCrashlytics.getInstance().log("vpn get state error: " + error);
        }
    }

    private static String getBasePattern()
    {
        return "(" + BASE_URL_PATTERN_HTTPS + "|" + BASE_URL_PATTERN_HTTP + ")";
    }

    private boolean is100spUrl(String url)
    {
        String baseUrlPattern = getBasePattern();
        return Pattern.compile(baseUrlPattern + "([:/?#].*)?").matcher(url).matches();
    }

    public static boolean isDialogViewPage(String url)
    {
        String baseUrlPattern = getBasePattern();
        // Requires a numeric id after /dialog/, so BASE_URL/dialog/42?x=1 matches while the bare
        // BASE_URL/dialog list does not.
        return Pattern.compile(baseUrlPattern + "/dialog/(\\d+).*").matcher(url).matches();
    }

    private boolean isOpenOutsideTheApp(String url)
    {
        String urlPatternPaymentHalva = getBasePattern() + "/payment/halva.*";
        Matcher matcherPaymentHalva = Pattern.compile(urlPatternPaymentHalva).matcher(url);

        // find() lets the payment path match anywhere in the URL, so that site page is still sent
        // out of the app; any URL that is neither the site nor a host accepted by isSberbankUrl
        // also goes out.
        return (!is100spUrl(url) && !isSberbankUrl(url)) || matcherPaymentHalva.find();
    }

    private boolean isSberbankUrl(String url)
    {
        // Each pattern needs at least one subdomain label before the listed domain, and allows an
        // optional port, path, query or fragment after it.
        String[] sberbankPatterns = new String[] {"^https?://[^/?#]*\\.sberbank\\.ru([:/?#].*)?$", "^https?://[^/?#]*\\.sbrf\\.ru([:/?#].*)?$"};
        Matcher matcher;
        for (String pattern : sberbankPatterns) {
            matcher = Pattern.compile(pattern).matcher(url);
            if (matcher.find()) {
                return true;
            }
        }

        return false;
    }

    private void pageStopLoadingHandler()
    {
        catalogView.getSwipeRefresh().setRefreshing(false);
        HashMap<String, String> pairs = parseCookies(CookieManager.getInstance().getCookie(MainActivity.BASE_URL));
        boolean hasUser = AppController.getInstance().getAppUser() != null;
        // An au cookie makes the app save its value. User data is then fetched when the app has no
        // user yet, or when no fetch has happened yet in this process, since the flag is static.
        if (pairs.containsKey("au")) {
            updateWebAuth(pairs.get("au"));

            if (!hasUser || !HAS_MADE_USER_DATA_UPDATE_REQUEST) {
                userDataRequester.makeRequest(null);
                HAS_MADE_USER_DATA_UPDATE_REQUEST = true;
            }
        } else if (hasUser) {
            exitAccountRequest.makeRequest(null);
            AppController.clearStoredData();
        }
    }

    /**
     * Splits a cookie string into name-value pairs. For example, "au=x=1; c=2" gives au -> "x=1"
     * and c -> "2", because only the first '=' splits. Null input gives an empty map, a pair
     * without '=' is logged and skipped, and a repeated name keeps its last value.
     */
    private HashMap<String, String> parseCookies(String cookiesString)
    {
        HashMap<String, String> pairs = new HashMap<String, String>();
        if (cookiesString == null) {
            return pairs;
        }
        String[] cookiePairs = cookiesString.split("; ");
        String[] pairParts;
        for (String pairString : cookiePairs) {
            try {
                pairParts = pairString.split("=", 2);
                pairs.put(pairParts[0], pairParts[1]);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("cookiePairs: " + pairString);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return pairs;
    }

    private void updateView()
    {
        AppController.setStatusBarBackgroundColor(mainActivity.getWindow(), R.color.grey);
        AppController.setStatusBarTextDarkColor(mainActivity.getWindow());
        mainActivity.splash.setVisibility(View.GONE);
    }

    private void updateWebAuth(String au)
    {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppController.getAppContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("au", au);
            // apply() writes in the background, so only exceptions from getting the preferences or
            // the editor reach the catch.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks each configured pattern whether moving from the current page to url should open a
     * separate catalog view; with no current page yet, the answer is always false.
     */
    public boolean isOpenInNewCatalogView(String url, CatalogView catalogView)
    {
        String currentPageUrl = catalogView.getCurrentUrl();
        if (currentPageUrl == null) {
            return false;
        }

        for (int i = 0; i < openNewWebViewUrlPatterns.length; i++) {
            if (openNewWebViewUrlPatterns[i].check(currentPageUrl, url)) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error)
    {
        // Read now because the logging runs later on another thread.
        final String urlString = view.getUrl();
        if (!onPageCommitVisibleTriggered) {
            // A separate thread is needed because addIpToLogs does a network DNS lookup, which is
            // not allowed on the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().log("ssl error: " + String.valueOf(error));
                    FirebaseCrashlytics.getInstance().log("networkInfo: " + AppController.getInstance().getActiveNetworkInfo());
                    addVpnStatusToLogs();
                    addIpToLogs(urlString);
                    FirebaseCrashlytics.getInstance().log("url: " + urlString);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("onReceivedSslError"));
                }
            });
            thread.start();
        }

        // The outcome is left to the superclass handling, whose default cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url)
    {
        // The cookie check runs here as soon as content is visible, and runs again in
        // onPageFinished.
        onPageCommitVisibleTriggered = true;
        updateView();
        pageStopLoadingHandler();
        super.onPageCommitVisible(view, url);

        mainActivity.updateBackButtonView();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        updateView();
        pageStopLoadingHandler();
        // History is cleared only after the new page has finished, when CatalogView.webViewGoBack
        // asked for it.
        catalogView.clearHistoryIfNeeded();
        super.onPageFinished(view, url);

        // set max scale factor
        String injection = "javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=3.0');";
        // Loading a javascript: URL runs the script in the current page without navigating; it
        // rewrites the first viewport meta tag to allow zoom up to 3x.
        view.loadUrl(injection);
        mainActivity.updateBackButtonView();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        catalogView.getSwipeRefresh().setEnabled(true);
        String urlPatternChangeCity = getBasePattern() + "/site/changeCity.*";
        Matcher matcherChangeCity = Pattern.compile(urlPatternChangeCity).matcher(url);
        // The URL bar is shown only on the city-change page, which matches() requires the whole
        // URL to fit, and only when custom URLs are allowed; every other page hides it.
        if (AppController.getInstance().canOpenCustomUrls() && matcherChangeCity.matches()) {
            mainActivity.urlStringLayout.setVisibility(View.VISIBLE);
        } else {
            mainActivity.urlStringLayout.setVisibility(View.GONE);
        }

        mainActivity.updateBackButtonView();
        catalogView.getSwipeRefresh().setRefreshing(true);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        mainActivity.updateBackButtonView();
        // The spinner stops here, since a failed load may never reach 100 percent progress.
        catalogView.getSwipeRefresh().setRefreshing(false);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error)
    {
        super.onReceivedHttpError(view, request, error);

        // Any status from 500 up, including one for a subresource, drops the whole cache, disk
        // files included, so a reload fetches fresh content.
        if (error.getStatusCode() >= 500) {
            view.clearCache(true);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // true means the app has handled the URL and the WebView must not load it; false lets it
        // load.
        return processUrl(url);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return processUrl(request.getUrl().toString());
    }

    public boolean processUrl(String url)
    {
        // Dev hosts are rewritten first so every pattern below sees the site prefix.
        url = catalogView.replaceDevUrl(url);

        String baseUrlPattern = getBasePattern();

        mainActivity.updateBackButtonView();
        Matcher matcherGoogleNavigation = Pattern.compile("google\\.navigation:q").matcher(url);
        String urlPatternRate = baseUrlPattern + "/rateMobileAppNative$";
        Matcher matcherRate = Pattern.compile(urlPatternRate).matcher(url);
        String urlPatternShare = STO_SP_SCHEME + ":\\/\\/share=(.+)";
        Matcher matcherShare = Pattern.compile(urlPatternShare).matcher(url);
        if (matcherShare.find()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, matcherShare.group(1));
            mainActivity.startActivity(Intent.createChooser(shareIntent, "Поделиться ссылкой"));
        } else if (isOpenOutsideTheApp(url)) {
            PackageManager pm = mainActivity.getPackageManager();
            List<Intent> intents = new ArrayList<Intent>();
            Intent activityCheckIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> list = pm.queryIntentActivities(activityCheckIntent, 0);
            // An explicit intent is built for each handler except this app, so the chooser cannot
            // send the URL back here. E.g. three handlers including this app give one main chooser
            // intent plus one initial intent. With no other handler nothing starts, but true is
            // still returned, so the WebView does not load the URL.
            if (!list.isEmpty()) {
                for (ResolveInfo ri : list) {
                    String intentPackageName = ri.activityInfo.packageName;
                    if (!intentPackageName.toLowerCase().equals("ru.caltaria.stosps")) {
                        Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        targetIntent.setComponent(new ComponentName(intentPackageName, ri.activityInfo.name));
                        targetIntent.setPackage(intentPackageName);
                        intents.add(targetIntent);
                    }
                }

                if (!intents.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(intents.remove(0), "Выберите приложение");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
                    mainActivity.startActivity(chooserIntent);
                }
            }
        } else if (matcherGoogleNavigation.find()) {
            Uri gmmIntentUri = Uri.parse(url);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            AppController.getAppContext().startActivity(mapIntent);
        } else if (matcherRate.find()) {
            FeedbackPopUpController.showFeedbackPopUp(mainActivity);
        } else {
            String urlMyCard = baseUrlPattern + "/user/myCard";
            Matcher matcherMyCard = Pattern.compile(urlMyCard).matcher(url);
            // Full brightness (1.0) on the my-card page; on any other page, -1.0 returns
            // brightness to the user's setting.
            if (matcherMyCard.find()) {
                WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
                lp.screenBrightness = 1.0f;
                mainActivity.getWindow().setAttributes(lp);
            } else {
                WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
                lp.screenBrightness = -1.0f;
                mainActivity.getWindow().setAttributes(lp);
            }

            // A URL routed to a new catalog view is not loaded here; it is handed to the activity
            // together with the current page URL.
            if (isOpenInNewCatalogView(url, catalogView)) {
                mainActivity.openUrlInNewCatalogView(url, catalogView.getCurrentUrl());
                return true;
            }

            // Only URLs that will load in this view become the current URL and start the spinner;
            // false lets the WebView load them.
            catalogView.setCurrentUrl(url, false);
            catalogView.getSwipeRefresh().setRefreshing(true);

            return false;
        }

        // Each branch that handled the URL outside this view ends here with true.
        return true;
    }

    public void setOpenNewWebViewUrlPatterns(FromToUrlPattern[] patterns)
    {
        // Replaces the array that isOpenInNewCatalogView reads; the array is stored as given, not
        // copied.
        openNewWebViewUrlPatterns = patterns;
    }

    /**
     * Sends a logout POST to BASE_URL + API.LOGOUT with the standard request body; the response is
     * ignored, errors go to StandardErrorListener, and the standard retry policy applies.
     */
    private class ExitAccountRequest extends Request
    {
        @Override
        protected void makeRequestInner()
        {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            String url = MainActivity.BASE_URL + API.LOGOUT;
            JSONObject requestParams = getStandardRequest();
            JsonObjectRequest objectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, requestParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {}
            }, new StandardErrorListener(url, requestParams, this));
            setStandardRetryPolicy(objectRequest);
            requestQueue.add(objectRequest);
        }
    }
}
