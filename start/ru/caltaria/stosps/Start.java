package ru.caltaria.stosps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.DataModel.AppUserData;
import shopapi.ShopApiServer;

/**
 * The start: runs the app in Robolectric, its host here, as a phone would. It starts the shop API
 * stand-in and points MainActivity.BASE_URL at it, starts Firebase as FirebaseInitProvider would,
 * launches MainActivity from the manifest with the intent given by system properties (uri: a deep
 * link's data URI; eventType, connectedId, eventData: a notification tap's extras), and prints the
 * URL that the active catalog WebView loaded and the cookies set for BASE_URL. With au=COOKIE the
 * site's login cookie is set and the page is reported finished, and the stored user is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShopApiServer server = new ShopApiServer(Integer.getInteger("port", 0), Paths.get(ShopApiServer.DEFAULT_USERS_FILE));
        MainActivity.BASE_URL = server.getUrl();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("uri") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("uri")));
        }
        for (String extra : new String[] {"eventType", "connectedId", "eventData"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.getActiveCatalogView().getWebView();
        String loadedUrl = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loaded URL: " + loadedUrl);

        String au = System.getProperty("au");
        if (au != null) {
            CookieManager.getInstance().setCookie(MainActivity.BASE_URL, "au=" + au);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl);
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            AppUserData user = AppController.getInstance().getAppUser();
            System.out.println("Stored user: " + (user == null ? "none, stored data cleared" : user.getName() + " (" + user.getFullName() + ")"));
        }
        System.out.println("Cookies for " + MainActivity.BASE_URL + ": " + CookieManager.getInstance().getCookie(MainActivity.BASE_URL));
        server.stop();
    }
}
