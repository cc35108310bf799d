/*
 * Hosts the app's web catalog in one or more CatalogView instances, shown one at a time in
 * mainLayout, with a URL bar above and a bottom navigation bar below. additionalCatalogViews works
 * as a stack on top of mainCatalogView: the last entry is the active view that openUrl, back
 * handling and the context menu act on. Navigation comes from bottom bar taps, the URL field, push
 * or deep-link intents, barcode and One Tap sign-in results, and a connectivity receiver that
 * reloads the active page on reconnect. onCreate must create mainCatalogView before anything calls
 * getActiveCatalogView.
 */
package ru.caltaria.stosps;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.ArrayList;

import ru.caltaria.stosps.Catalog.CatalogView;
import ru.caltaria.stosps.Catalog.CatalogWebViewClient;
import ru.caltaria.stosps.Catalog.WebViewChooseFile;
import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Core.AppFeatures;
import ru.caltaria.stosps.Util.GoogleSignIn;
import ru.caltaria.stosps.Util.Utils;

public class MainActivity extends AppCompatActivity {
    /**
     * Appended as the query string to dialog URLs opened from a push notification.
     */
    private final static String PUSH_GET_PARAM = "from=push";

    /**
     * Root for every site URL built here; cookies are also set against it.
     */
    public static String BASE_URL = "https://www.shop.example";

    private CatalogView mainCatalogView;
    /**
     * Stack of catalog views opened over mainCatalogView; the last element is active, and an empty
     * list means mainCatalogView is active.
     */
    private final ArrayList<CatalogView> additionalCatalogViews = new ArrayList<>();
    public LinearLayout mainLayout;
    public RelativeLayout urlStringLayout;
    public EditText editTextUrl;
    public BottomNavigationView bottomNavigationBar;
    public MenuItem backMenuButton;
    public GoogleSignIn googleSignIn;

    public RelativeLayout splash;
    private GoogleApiClient client;
    public static final int SCAN_BARCODE_RESULT_CODE = 2;
    public static final int REQ_ONE_TAP_RESULT_CODE = 3;
    public BadgeDrawable messagesBadge;
    public BadgeDrawable getBadge;

    private boolean isNetworkConnected = false;
    private WebViewChooseFile webViewChooseFile;


    /**
     * A tap on any item except Back first drops every stacked view and reattaches mainCatalogView,
     * so the opened URL loads in the main view. Returning false keeps the tapped item from being
     * shown as selected.
     */
    public NavigationBarView.OnItemSelectedListener bottomNavigationItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (item.getItemId() != R.id.navigationBack && additionalCatalogViews.size() != 0){
                setCatalogView(mainCatalogView);
                additionalCatalogViews.clear();
            }
            switch (item.getItemId()) {
                case R.id.navigationGet:
                    openUrl(BASE_URL + "/get");
                    break;
                case R.id.navigationHome:
                    openUrl(BASE_URL);
                    break;
                case R.id.navigationOrdersList:
                    openUrl(BASE_URL + "/megaorder");
                    break;
                case R.id.navigationMessage:
                    openUrl(BASE_URL + "/dialog");
                    break;
                case R.id.navigationBack:
                    menuBackButtonPressed();
                    break;
            }
            return false;
        }
    };

    /**
     * Acts only when connectivity differs from the cached flag, and reloads only on a
     * disconnected-to-connected change; losing the network just updates the flag.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentIsNetworkConnected = AppController.getInstance().isNetworkConnected();
            boolean isNetworkStatusChanged = isNetworkConnected != currentIsNetworkConnected;
            if (!isNetworkStatusChanged) { //nothing happens, network status is the same
                return;
            }

            // Updating the cached flag before the early return below means the next broadcast
            // compares against the new state, not a stale one.
            refreshIsNetworkConnected();

            if (!isNetworkConnected) { //do not reload page if has no internet
                return;
            }

            //network status changed from disconnected to connected
            CatalogView catalogView = getActiveCatalogView();

            //reload current url
            catalogView.refreshWebView();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so code that reaches the activity through AppController, such as the
        // URL field's key listener, finds it.
        AppController.getInstance().setMainActivity(this);

        setContentView(R.layout.activity_main);

        AppController.setStatusBarBackgroundColor(getWindow(), R.color.primaryColorSplashScreen);
        refreshIsNetworkConnected();

        webViewChooseFile = new WebViewChooseFile(this);

        mainLayout = findViewById(R.id.mainLayout);
        splash = findViewById(R.id.splash);

        // Below API 23 the splash is hidden at once; otherwise it stays for 8000 ms on the main
        // looper, whatever the page load state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            splash.setVisibility(View.GONE);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splash.setVisibility(View.GONE);
                }
            }, 8000);
        }
        bottomNavigationBar = findViewById(R.id.navigationView);
        bottomNavigationBar.setOnItemSelectedListener(bottomNavigationItemSelectedListener);

        // Menu positions are fixed here: 0 is home, 1 is back, 3 carries the messages badge and 4
        // carries the get badge, so reordering the menu resource changes which items these refer
        // to.
        bottomNavigationBar.getMenu()
                .getItem(0).setCheckable(false); // Приравнивание домашней страницы к нечекабельной
        backMenuButton = bottomNavigationBar.getMenu().getItem(1);
        int messagesItemId = bottomNavigationBar.getMenu().getItem(3).getItemId();


        // Both badges start hidden with an 8 px offset; other code shows them by way of these
        // public fields.
        messagesBadge = bottomNavigationBar.getOrCreateBadge(messagesItemId);
        messagesBadge.setHorizontalOffset(8);
        messagesBadge.setVerticalOffset(8);
        messagesBadge.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        messagesBadge.setVisible(false);
        int getBadgeItemId = bottomNavigationBar.getMenu().getItem(4).getItemId();
        getBadge = bottomNavigationBar.getOrCreateBadge(getBadgeItemId);
        getBadge.setHorizontalOffset(8);
        getBadge.setVerticalOffset(8);
        getBadge.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        getBadge.setVisible(false);
        createNotificationChannel();



        urlStringLayout = findViewById(R.id.urlStringLayout);
        editTextUrl = findViewById(R.id.urlString);
        editTextUrl.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Ничего не делаем, если событие не нажатие
                // и если клавиша кроме Enter
                if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) return false;
                CatalogView activeCatalogView = getActiveCatalogView();
                WebView webView = activeCatalogView.getWebView();
                String url = editTextUrl.getText().toString();
                // The typed URL is stored as the active view's current URL before openUrl, so
                // openUrl passes it as the origin URL as well.
                activeCatalogView.setCurrentUrl(url, false);
                openUrl(url);
                InputMethodManager imm = (InputMethodManager)AppController.getInstance().getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });
        // mainCatalogView must exist before setCatalogView, initiateGlobalWebViewSettings and
        // openNeededFragment, since each uses it directly or through getActiveCatalogView.
        mainCatalogView = new CatalogView(this);
        setCatalogView(mainCatalogView);
        initiateGlobalWebViewSettings();
        // Passing true lets a launch intent with no event or data fall back to opening BASE_URL.
        openNeededFragment(getIntent(), true);

        googleSignIn = new GoogleSignIn(this);
    }

    /**
     * On API 26 and later registers the "spNotification" channel with default importance; older
     * versions have no channels.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("spNotification", "general", importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initiateGlobalWebViewSettings() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String webAuth = AppController.getWebAuth();
        String oldWebAuth = AppController.getOldWebAuth();

        // The "au" token wins over the older "auth" token; when both are null no auth cookie is
        // set.
        if (webAuth != null) {
            cookieManager.setCookie(BASE_URL, "au="+webAuth);
        } else if (oldWebAuth != null) {
            cookieManager.setCookie(BASE_URL, "auth="+oldWebAuth);
        }
        cookieManager.setCookie(BASE_URL, "site_mobile_version=1");
        // Tells the site which app features exist, as the string AppFeatures builds.
        cookieManager.setCookie(BASE_URL, "mobileAppFeatures=" + AppFeatures.getAvailableFeaturesString());

        WebView webView = getActiveCatalogView().getWebView();
        // Clearing the cache makes the first load use the cookies just set instead of cached
        // pages.
        webView.clearCache(true);
    }

    /**
     * Returns true when it handled the press: it goes back in the active page's history, or else
     * pops the top stacked view and shows the one beneath. Returns false only for mainCatalogView
     * with no history, and onKeyDown then falls back to onBackPressed.
     */
    private boolean menuBackButtonPressed() {
        CatalogView activeCatalogView = getActiveCatalogView();

        if (activeCatalogView.canWebViewGoBack()) {
            activeCatalogView.webViewGoBack();
            return true;
        } else if (activeCatalogView != mainCatalogView) {
            // After removal the new top of the stack, or mainCatalogView when the stack is empty,
            // becomes active.
            additionalCatalogViews.remove(activeCatalogView);

            activeCatalogView = getActiveCatalogView();

            setCatalogView(activeCatalogView);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds mainLayout from scratch in the order URL bar, catalog content, bottom bar, so only
     * the given catalog is attached. Registering its WebView gives long-presses on its links the
     * context menu.
     */
    public void setCatalogView(CatalogView newCatalogView) {
        mainLayout.removeAllViews();

        mainLayout.addView(urlStringLayout);

        mainLayout.addView(newCatalogView.getSwipeRefresh());
        mainLayout.addView(bottomNavigationBar);
        registerForContextMenu(newCatalogView.getWebView());
    }

    public void openUrlInNewCatalogView(String url, String startedFromUrl) {
        CatalogView catalogView = new CatalogView(this);

        // Pushed before being shown so getActiveCatalogView already returns it while the URL
        // loads.
        additionalCatalogViews.add(catalogView);

        setCatalogView(catalogView);
        catalogView.openUrl(url, startedFromUrl);
    }

    public CatalogView getActiveCatalogView() {
        if (additionalCatalogViews.size() == 0) {
            return mainCatalogView;
        } else {
            return additionalCatalogViews.get(additionalCatalogViews.size() - 1);
        }
    }

    public WebViewChooseFile getWebViewChooseFile() {
        return webViewChooseFile;
    }

    /**
     * Ignores every result except RESULT_OK; each request code is then checked separately.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCAN_BARCODE_RESULT_CODE) {
                // A scanned barcode's display value becomes the barcode query parameter of the
                // barcodeInfo page, opened with openUrl.
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("Barcode")) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    if(null != barcode) {
                        openUrl(BASE_URL + "/distributor/barcoder/barcodeInfo?barcode=" + barcode.displayValue);
                    }
                }
            }
            if (requestCode == REQ_ONE_TAP_RESULT_CODE) {
                try {
                    // Reads the Google ID token from the One Tap result intent and passes it to
                    // googleSignIn; a read failure is logged and no token is sent.
                    SignInCredential credential = googleSignIn.getOneTapClient().getSignInCredentialFromIntent(intent);
                    String idToken = credential.getGoogleIdToken();
                    if (idToken != null) {
                        googleSignIn.sendIdToken(idToken);
                    }
                } catch(ApiException e) {
                    Log.e("google sign in error", "Couldn't read One Tap credential: " + e.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the framework fragment back stack if it has entries; otherwise the default back
        // behaviour runs.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shareLink:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Shares the link URL the active catalog recorded for the long-press.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getActiveCatalogView().getSelectedUrl());
                startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"));

                return true;
            case R.id.copyLink:
                Utils.copyTextToClipBoard(
                        MainActivity.this,
                        getActiveCatalogView().getSelectedUrl(),
                        "Ссылка скопирована в буфер обмена"
                );

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only catalog WebViews are registered for context menus in
        // setCatalogView.
        WebView contextWebView = (WebView) v;
        int type = contextWebView.getHitTestResult().getType();

        // The menu is inflated only for plain links, so long-presses elsewhere show no menu.
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_copy_link, menu);
        }

    }

    /**
     * Disables Back only when no views are stacked and the main page has no history, which is the
     * case where menuBackButtonPressed would return false.
     */
    public void updateBackButtonView() {

        if (additionalCatalogViews.size() == 0 && !getActiveCatalogView().canWebViewGoBack()) {
            backMenuButton.setEnabled(false);
        } else {
            backMenuButton.setEnabled(true);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware Back key is always consumed and goes through the catalog stack first; the
        // activity's own back handling runs only when the stack has nothing to undo.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean menuBackResult = menuBackButtonPressed();
            if(menuBackResult == false){
                onBackPressed();
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // showDefault is false, so a new intent carrying no event or data leaves the current page
        // as it is.
        openNeededFragment(intent, false);
    }

    protected void onPause() {
        super.onPause();
        AppController.getInstance().setInBackground(true);
        // The receiver is registered in onResume and removed here, so it only runs while the
        // activity is in the foreground.
        unregisterReceiver(networkChangeReceiver);
    }

    protected void onResume() {
        super.onResume();
        AppController.getInstance().setInBackground(false);
        //следим за изменением интернет коннекта, чтоб перезагрузить страницу после подключения
        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts of this action reach the receiver, which compares the new state with the
        // cached flag before doing anything.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void refreshIsNetworkConnected() {
        isNetworkConnected = AppController.getInstance().isNetworkConnected();
    }

    /**
     * Открывает url в UI-потоке
     * @param url String
     */
    public void openCatalogFromUiThread(String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openUrl(url);
            }
        });
    }

    /**
     * The active view's WebViewClient decides whether the URL gets a new stacked view; in both
     * cases the active view's current URL is passed as the origin.
     */
    private void openUrl(String url) {
        CatalogView catalogView = getActiveCatalogView();
        CatalogWebViewClient catalogWebViewClient = catalogView.getWebViewClient();
        if(catalogWebViewClient.isOpenInNewCatalogView(url, catalogView))  {
            openUrlInNewCatalogView(url, catalogView.getCurrentUrl());
        } else {
            catalogView.openUrl(url, catalogView.getCurrentUrl());
        }
    }

    public void openDialog(String connectedId, boolean fromPush) {
        // For example connectedId "42" with fromPush true opens BASE_URL + "/dialog/42?from=push";
        // with false it opens BASE_URL + "/dialog/42".
        String get = fromPush ? ("?" + PUSH_GET_PARAM) : "";
        openUrl(BASE_URL + "/dialog/" + connectedId + get);
    }

    public void openDialogList(boolean fromPush) {
        String get = fromPush ? ("?" + PUSH_GET_PARAM) : "";
        openUrl(BASE_URL + "/dialog" + get);
    }

    public void openFeedbackPage(boolean fromUiThread) {
        String urlArgs = "";
        // Builds a query like "model=<brand> <model>&osVersion=<release>&appVersionCode=152"; the
        // brand and model are joined with a space and are not URL-encoded.
        String model = "model=" + Build.BRAND + " " + Build.MODEL;
        urlArgs += model;
 
        String osVersion = "&osVersion=" + Build.VERSION.RELEASE;
        urlArgs += osVersion;

        int appVersionCode = 152;
        String appVersion = "&appVersionCode=" + appVersionCode;
        urlArgs += appVersion;
 
        String url = BASE_URL + "/feedback?" + urlArgs;
        // Callers off the main thread pass true so the load is posted to the UI thread.
        if (fromUiThread) {
            openCatalogFromUiThread(url);
        } else {
            openUrl(url);
        }
    }

    public void openNeededFragment(Intent intent, Boolean showDefault) {
        // Picks the target in order: a push eventType, then the intent's data URI, then BASE_URL
        // if showDefault is set.
        String eventType = intent.hasExtra("eventType") ? intent.getStringExtra("eventType") : null;
        if (eventType != null){
            switch (eventType) {
                case "new_message":
                    // A new_message push opens the named dialog if it carries connectedId,
                    // otherwise the dialog list; both append the push parameter.
                    if (intent.getStringExtra("connectedId") != null) {
                        String connectedId = intent.getStringExtra("connectedId");
                        openDialog(connectedId, true);
                    } else {
                        openDialogList(true);
                    }
                    break;

                case "pushWithLink":
                    // The pushWithLink payload in eventData is opened as a URL as it stands.
                    if (intent.hasExtra("eventData")){
                        openUrl(intent.getStringExtra("eventData"));
                    }
                    break;
                default:
                    // An unknown eventType opens the home page only on the launch intent.
                    if (showDefault) {
                        openUrl(BASE_URL);
                    }
            }
        } else {

            Uri data = intent.getData();
            if (data != null) {
                // A deep link has every occurrence of the app's own scheme string replaced with
                // "https", then passes through replaceDevUrl before opening. This branch returns
                // early, so updateBackButtonView below does not run for it.
                String urlString = data.toString().replace(CatalogWebViewClient.STO_SP_SCHEME, "https");
                urlString = mainCatalogView.replaceDevUrl(urlString);
                openUrl(urlString);
                return;
            } else if (showDefault) {
                openUrl(BASE_URL);
            }
        }
        // Refreshes the Back item's enabled state after navigation that may have stacked a view.
        updateBackButtonView();
    }

}
