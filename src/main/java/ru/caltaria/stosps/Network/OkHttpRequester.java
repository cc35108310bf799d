/*
 * Repeats a failed Volley request's URL as a plain OkHttp GET and reports what happened to
 * Crashlytics, to help diagnose failures. If the host cannot be resolved, it instead fetches a
 * fixed external robots.txt to learn whether name resolution works at all. It then records one of
 * six exception classes, chosen by that probe's outcome and by whether the active network is
 * Wi-Fi, another type or unknown. Both calls are asynchronous, and their callbacks run on OkHttp's
 * worker threads and never report back to the caller.
 */
package ru.caltaria.stosps.Network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSNotWifiFarpostFail;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSNotWifiFarpostSuccess;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSUnknownNetworkInfoFarpostFail;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSUnknownNetworkInfoFarpostSuccess;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSWifiFarpostFail;
import ru.caltaria.stosps.Network.customExceptions.UnresolvedDNSWifiFarpostSuccess;

public class OkHttpRequester {

    /**
     * Each instance owns its own client, and StandardErrorListener creates a new instance for each
     * report.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Runs only after the original URL hit an UnknownHostException; initialUrl and
     * volleyErrorMessage are only carried into the log lines.
     */
    private void makeFarpostTestRequest(String initialUrl, String volleyErrorMessage) {

        okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .url("https://www.farpost.ru/robots.txt")
                .build();

        client.newCall(okRequest).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

                // Network state is read when the probe finishes, not when the original request
                // failed.
                NetworkInfo networkInfo = AppController.getInstance().getActiveNetworkInfo();

                FirebaseCrashlytics.getInstance().log("url: " + initialUrl);
                FirebaseCrashlytics.getInstance().log("message: " + e.getMessage());
                FirebaseCrashlytics.getInstance().log("volleyErrorMessage: " + volleyErrorMessage);
                FirebaseCrashlytics.getInstance().log("networkInfo: " + networkInfo);

                // A null NetworkInfo means no active network is known, so the Unknown variant is
                // recorded; TYPE_WIFI picks the Wifi variant and every other type picks the
                // NotWifi one.
                if (networkInfo == null) {
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSUnknownNetworkInfoFarpostFail(e.getMessage()));
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSWifiFarpostFail(e.getMessage()));
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSNotWifiFarpostFail(e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {

                NetworkInfo networkInfo = AppController.getInstance().getActiveNetworkInfo();

                FirebaseCrashlytics.getInstance().log("url: " + initialUrl);
                FirebaseCrashlytics.getInstance().log("response code: " + response.code());
                FirebaseCrashlytics.getInstance().log("response message: " + response.message());
                FirebaseCrashlytics.getInstance().log("headers: " + response.headers().toString());
                FirebaseCrashlytics.getInstance().log("volleyErrorMessage: " + volleyErrorMessage);
                FirebaseCrashlytics.getInstance().log("networkInfo: " + networkInfo);

                if (networkInfo == null) {
                    // A successful probe while the original host could not be resolved is still
                    // recorded as an exception, so both outcomes show up as non-fatal reports.
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSUnknownNetworkInfoFarpostSuccess("Farpost success"));
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSWifiFarpostSuccess("Farpost success"));
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new UnresolvedDNSNotWifiFarpostSuccess("Farpost success"));
                }
                // Closing the response releases its connection; the body is never read.
                response.close();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    public void makeRequest(final String url, final String volleyErrorMessage) {

        // A null URL would make the builder throw, so nothing is sent.
        if (url == null) {
            return;
        }

        okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .url(url)
                .build();


        client.newCall(okRequest).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

                // Only name-resolution failures get the probe; every other I/O error is recorded
                // directly, together with the log lines.
                if (e instanceof UnknownHostException) {
                    makeFarpostTestRequest(url, volleyErrorMessage);
                } else {

                    NetworkInfo networkInfo = AppController.getInstance().getActiveNetworkInfo();

                    FirebaseCrashlytics.getInstance().log("url: " + url);
                    FirebaseCrashlytics.getInstance().log("message: " + e.getMessage());
                    FirebaseCrashlytics.getInstance().log("volleyErrorMessage: " + volleyErrorMessage);
                    FirebaseCrashlytics.getInstance().log("networkInfo: " + networkInfo);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {

                NetworkInfo networkInfo = AppController.getInstance().getActiveNetworkInfo();

                FirebaseCrashlytics.getInstance().log("url: " + url);
                FirebaseCrashlytics.getInstance().log("response code: " + response.code());
                FirebaseCrashlytics.getInstance().log("response message: " + response.message());
                FirebaseCrashlytics.getInstance().log("headers: " + response.headers().toString());
                FirebaseCrashlytics.getInstance().log("volleyErrorMessage: " + volleyErrorMessage);
                FirebaseCrashlytics.getInstance().log("networkInfo: " + networkInfo);
                // Any HTTP answer, whatever its code, means OkHttp reached the URL after Volley
                // did not, so it is reported as a synthetic exception that carries the logs above.
                FirebaseCrashlytics.getInstance().recordException(new Exception("onResponse"));
                response.close();
            }
        });
    }
}
