package ru.caltaria.stosps;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ru.caltaria.stosps.Catalog.CatalogView;
import ru.caltaria.stosps.Catalog.JavaScriptInterface;
import ru.caltaria.stosps.Core.VolleySingleton;
import shopapi.ShopApiServer;

/**
 * Does the host's part for the tests: one shop API stand-in for the run, MainActivity.BASE_URL
 * pointed at it, Firebase started as FirebaseInitProvider would, MainActivity launched from the
 * manifest, and the main looper run while Volley's answers come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected static final String KNOWN_COOKIE = "au-7f3c91d2e4";
    protected static final String OTHER_KNOWN_COOKIE = "au-2b8e05a1c7";
    protected static ShopApiServer server;

    @Before
    public void startHost() throws Exception {
        // Created only on the first test; later tests reuse the same server and URL, so anything
        // it records carries over between tests.
        if (server == null) {
            server = new ShopApiServer(0, Paths.get(ShopApiServer.DEFAULT_USERS_FILE));
            MainActivity.BASE_URL = server.getUrl();
        }
        // Clearing first lets initializeApp create the default app again; calling it while a
        // default app exists would throw.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void cancelRequests() {
        // The filter accepts every request, so nothing one test queued can answer into the next.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    protected static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** What the page's script calls. */
    protected static JavaScriptInterface page(CatalogView catalogView) {
        return (JavaScriptInterface) shadowOf(catalogView.getWebView()).getJavascriptInterface(JavaScriptInterface.ANDROID_JS_INTERFACE);
    }

    /** A browser on the device, for the links that the app hands to other apps. */
    protected static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, so it waits at most about five seconds; on timeout
     * it returns quietly and the caller's assertions report the failure.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Volley delivers answers by posting to the main looper, and Robolectric runs that
            // looper only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
