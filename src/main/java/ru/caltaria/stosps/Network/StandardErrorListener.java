/*
 * Shared Volley error handler that retries a request once and then reports the failure. On the
 * first error, the requester's failsCount goes from 0 to 1 and makeRequest runs again. The next
 * error resets it to 0, builds a debug text and picks an action by error class: auth failures
 * clear stored data, while timeouts and most connection errors show a server error toast. Every
 * path except data clearing replays the URL through OkHttpRequester with the debug text attached.
 * formMessage collects the URL, masked parameters, timing, response body, user agent and IP
 * addresses, and guards each step so one failure does not stop the rest.
 */
package ru.caltaria.stosps.Network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caltaria.stosps.Core.AppController;

public class StandardErrorListener implements Response.ErrorListener {

    private String url;
    private JSONObject request;
    /**
     * The retry counter lives on the requester, so a new listener created for each error still
     * sees earlier failures.
     */
    private Request requester;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipyRefreshLayout swipyRefreshLayout;

    /**
     * With this constructor no spinner is stopped, and the retry passes null to makeRequest.
     */
    public StandardErrorListener(String url, JSONObject request, Request requester) {
        this.url = url;
        this.request = request;
        this.requester = requester;
    }

    /**
     * Each constructor sets at most one of the two layout fields.
     */
    public StandardErrorListener(String url, JSONObject request, Request requester, SwipeRefreshLayout swipeRefreshLayout) {
        this.url = url;
        this.request = request;
        this.requester = requester;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public StandardErrorListener(String url, JSONObject request, Request requester, SwipyRefreshLayout swipyRefreshLayout) {
        this.url = url;
        this.request = request;
        this.requester = requester;
        this.swipyRefreshLayout = swipyRefreshLayout;
    }

    private String formMessage(VolleyError error) {

        StringBuilder sb = new StringBuilder();

        sb.append("url: ").append(url).append("\n");

        sb.append("params").append("\n");
        String param;
        if (request != null) {
            // Each key's value is read as text, so nested objects such as deviceInfo appear as
            // their JSON string.
            for (Iterator<String> i = request.keys(); i.hasNext();) {
                String p = i.next();
                try {
                    param = request.getString(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    param = "";
                }
                // credentials are not written to the debug message
                if (p.equals("auth") || p.equals("webAuthCookie")) {
                    param = "***";
                }
                sb.append(p).append(": ").append(param).append("\n");
            }
        }

        sb.append("networkTimeMs: ").append(error.getNetworkTimeMs()).append("\n");
        sb.append("error class: ").append(error.getClass().getSimpleName()).append("\n");

        try {
            // A null cause throws here and is recorded. Either way no newline follows, so the
            // response body starts on the same line.
            String errorCauseMessage = error.getCause().getMessage();
            sb.append("message: ").append(errorCauseMessage);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (error.networkResponse != null && error.networkResponse.data != null) {

            try {
                // The raw body is decoded as UTF-8, whatever charset the server sent.
                sb.append(new String(error.networkResponse.data, "UTF-8")).append("\n");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        try {
            sb.append("user agent: ");
            // Any null along this chain throws and is caught, which leaves the user agent line
            // empty.
            WebView currentCatalog = AppController
                                .getInstance()
                                .getMainActivity()
                                .getActiveCatalogView()
                                .getWebView();

            String userAgent = currentCatalog.getSettings().getUserAgentString();
            sb.append(userAgent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // finally keeps one newline per section even when the value could not be read.
            sb.append("\n");
        }

        try {
            sb.append("mobile ip: ");
            String mobileIP = getMobileIP();
            sb.append(mobileIP);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            sb.append("\n");
        }

        try {
            sb.append("wifi ip: ");
            WifiManager wm = (WifiManager) AppController.getInstance()
                    .getMainActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            String wifiIP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            sb.append(wifiIP);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            sb.append("\n");
        }

        return sb.toString();
    }

    private String getMobileIP() {
        try {
            // Returns the first non-loopback address of the first interface that has one, which
            // may be IPv6 or the Wi-Fi address; returns null if there is none or if enumeration
            // fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Nothing is returned; the OkHttp result is only reported to Crashlytics.
     */
    private void makeAdditionalDebugRequest(final String finalErrorMessage) {
        new OkHttpRequester().makeRequest(url, finalErrorMessage);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Spinners are stopped before the retry decision; on a retry, makeRequest receives the
        // same layout again.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (swipyRefreshLayout != null) {
            swipyRefreshLayout.setRefreshing(false);
        }

        standardErrorProcess(error);
    }

    public void standardErrorProcess(VolleyError error) {

        // For example, the first failure sees 0, sets 1 and resends; if the resend also fails, it
        // sees 1, resets to 0 and reports. After a retry that succeeds the counter stays at 1, so
        // the next failure is reported without a retry.
        if (requester.failsCount == 0) {

            requester.failsCount += 1;

            ViewGroup swipeToRefresh = swipeRefreshLayout;
            if (swipeToRefresh == null) {
                swipeToRefresh = swipyRefreshLayout;
            }
            // makeRequest checks auth and connectivity again and builds a fresh request through
            // makeRequestInner.
            requester.makeRequest(swipeToRefresh);

        } else {
            requester.failsCount = 0;

            // Built before the branch so it is ready for every reporting path, though the auth
            // failure path does not use it.
            final String finalErrorMessage = formMessage(error);

            //clear stored data on auth failure
            if (error instanceof AuthFailureError) {
                // Auth failures get neither a toast nor a debug request.
                AppController.clearStoredData();
            }
            //if timeout exception we show toast and make additional debug request
            else if (error instanceof TimeoutError) {
                AppController.getInstance().showServerErrorToast();
                makeAdditionalDebugRequest(finalErrorMessage);
            }
            else if ( error instanceof NoConnectionError) {

                String causeMessage = error.getCause() == null ? null : error.getCause().getMessage();
                // This cause text is handled like an auth failure and clears stored data; a null
                // cause falls to the else branch.
                if ("No authentication challenges found".equals(causeMessage)) {
                    AppController.clearStoredData();
                } else {
                    AppController.getInstance().showServerErrorToast();
                    makeAdditionalDebugRequest(finalErrorMessage);

                }
            } else {
                // Other errors, such as server or parse errors, are only reported, without a
                // toast.
                makeAdditionalDebugRequest(finalErrorMessage);
            }
        }
    }
}
