/*
 * Bridge whose @JavascriptInterface methods are called by page scripts in the catalog WebView and
 * forwarded to the CatalogView and MainActivity it was built with. Those calls arrive on a WebView
 * background thread, so each method that touches views, such as the swipe-refresh toggle or the
 * badges, posts its work with runOnUiThread. Other methods start intents, the barcode scanner,
 * sign-in or the feedback page directly. openNewWebViewPatterns replaces the URL patterns that the
 * catalog's web view client uses.
 */
package ru.caltaria.stosps.Catalog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.core.app.ShareCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import devliving.online.mvbarcodereader.MVBarcodeScanner;

import ru.caltaria.stosps.Core.FeedbackPopUpController;
import ru.caltaria.stosps.MainActivity;

public class JavaScriptInterface {
    public static String ANDROID_JS_INTERFACE = "JsInterface";
    public static int BARCODE_SCAN_REQUEST_CODE = 551;

    private final CatalogView catalogView;
    private final MainActivity mainActivity;

    /**
     * mainActivity is taken from the CatalogView once here, so the view must already know its
     * activity when the bridge is built.
     */
    public JavaScriptInterface(CatalogView catalogView) {
        this.catalogView = catalogView;
        mainActivity = catalogView.getMainActivity();
    }

    @JavascriptInterface
    public void closeMenu() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                catalogView.getSwipeRefresh().setEnabled(true);
            }
        });
    }

    @JavascriptInterface
    public void feedback() {
        mainActivity.openFeedbackPage(true);
    }

    @JavascriptInterface
    public void googleSingIn() {
        mainActivity.googleSignIn.triggerSingInRequest();
    }

    @JavascriptInterface
    public void menuClick(){
        FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(mainActivity);
    }

    @JavascriptInterface
    public void openMenu() {
        // Pull-to-refresh is disabled while the page menu is open so swipes inside the menu do not
        // reload the page; closeMenu turns it back on.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                catalogView.getSwipeRefresh().setEnabled(false);
            }
        });
    }

    /**
     * jsonString is expected to be a JSON array of objects with fromUrlPattern and toUrlPattern
     * keys, which Gson maps onto the same-named fields.
     */
    @JavascriptInterface
    public void openNewWebViewPatterns(String jsonString) {
        FromToUrlPattern[] urlPatterns;

        try {
            Gson gson = new Gson();
            urlPatterns = gson.fromJson(jsonString, FromToUrlPattern[].class);
            catalogView.getWebViewClient().setOpenNewWebViewUrlPatterns(urlPatterns);
        } catch (JsonSyntaxException exception) {
            // On malformed JSON an empty array is installed, so patterns from an earlier call do
            // not stay active.
            urlPatterns = new FromToUrlPattern[0];
            catalogView.getWebViewClient().setOpenNewWebViewUrlPatterns(urlPatterns);
        }
    }


    @JavascriptInterface
    public void openSiteInBrowser() {
        Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = mainActivity.getPackageManager().resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // If nothing resolves, the package stays null and the next intent is left implicit.
        String browserPackageName = resolveInfo != null ? resolveInfo.activityInfo.packageName : null;

        Intent openInOtherBrowserIntent = new Intent(Intent.ACTION_VIEW);
        openInOtherBrowserIntent.setData(Uri.parse(catalogView.getCurrentUrl()));
        // Pinning the package opens the current page in that browser rather than in this app or a
        // chooser.
        openInOtherBrowserIntent.setPackage(browserPackageName);

        try {
            mainActivity.startActivity(openInOtherBrowserIntent);
        } catch (ActivityNotFoundException e) {
            openInOtherBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(catalogView.getCurrentUrl()));
            try {
                openInOtherBrowserIntent.setPackage("com.android.chrome");
                mainActivity.startActivity(openInOtherBrowserIntent);
            } catch (ActivityNotFoundException e2) {
                openInOtherBrowserIntent.setPackage(null);
                mainActivity.startActivity(openInOtherBrowserIntent);
            }
        }
    }

    @JavascriptInterface
    public void ordersCountForPickUp(int ordersCountForPickUp) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A count of 3 shows "3" on the badge; zero or a negative count hides the badge.
                if (ordersCountForPickUp > 0) {
                    mainActivity.getBadge.setNumber(ordersCountForPickUp);
                    mainActivity.getBadge.setVisible(true);
                } else {
                    mainActivity.getBadge.setVisible(false);
                }
            }
        });
    }

    @JavascriptInterface
    public void scanBarcode() {
        // Only CODE_128 barcodes are accepted in single auto mode; the result comes back to
        // MainActivity under SCAN_BARCODE_RESULT_CODE.
        MVBarcodeScanner mvBarcodeScanner = new MVBarcodeScanner.Builder()
                .setScanningMode(MVBarcodeScanner.ScanningMode.SINGLE_AUTO)
                .setFormats(Barcode.CODE_128)
                .build();
        mvBarcodeScanner.launchScanner(mainActivity, MainActivity.SCAN_BARCODE_RESULT_CODE);
    }

    @JavascriptInterface
    public void share() {
        // Sends the current page URL as plain text through the system share chooser.
        ShareCompat.IntentBuilder.from(mainActivity)
                .setType("text/plain")
                .setChooserTitle("Поделиться ссылкой")
                .setText(catalogView.getCurrentUrl())
                .startChooser();
    }

    @JavascriptInterface
    public void unreadMessages(int unreadMessages) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same rule as the pickup badge: a positive count is shown and anything else hides
                // the messages badge.
                if (unreadMessages > 0) {
                    mainActivity.messagesBadge.setNumber(unreadMessages);
                    mainActivity.messagesBadge.setVisible(true);
                } else {
                    mainActivity.messagesBadge.setVisible(false);
                }
            }
        });
    }
}
