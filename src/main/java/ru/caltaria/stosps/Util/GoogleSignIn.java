/*
 * Google sign-in runs in two halves that meet only through the activity. triggerSingInRequest asks
 * Google Play services for an ID token and launches the chooser, whose result the activity
 * receives. sendIdToken takes a token string from any caller and makes the page in the active
 * catalog WebView post it to a relative backend path. It keeps the page's return query parameter.
 */
package ru.caltaria.stosps.Util;

import android.content.IntentSender;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

import ru.caltaria.stosps.MainActivity;

public class GoogleSignIn {
    private final MainActivity activity;
    private final SignInClient oneTapClient;
    /**
     * Passed as the server client ID, so the issued ID token is meant for the backend's web client
     * rather than for the app itself.
     */
    private final static String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Relative path, so the form posts to whatever origin the WebView page is currently on.
     */
    private final static String SP_GOOGLE_SIGN_IN_URL =
                    "/googleAuth/googleAuth/registerByIdToken";


    public GoogleSignIn(MainActivity activity) {
        this.activity = activity;
        oneTapClient = Identity.getSignInClient(activity);
    }

    public SignInClient getOneTapClient() {
        return oneTapClient;
    }

    /**
     * The caller must be on the main thread, as WebView calls require. String.valueOf turns a null
     * token into the text "null" rather than failing. If the page URL has ?return=/cart, the
     * action becomes this path plus ?return=%2Fcart. If URLSearchParams throws, the empty catch
     * leaves the bare path.
     */
    public void sendIdToken(String idToken) {

        // The token is embedded as a properly escaped JS string literal
        String JSCode =
                "var googleSignInUrl = '" + SP_GOOGLE_SIGN_IN_URL + "';" +
                "try {" +
                    "var urlParams = new URLSearchParams(window.location.search);" +
                    "var returnParam = urlParams.get('return');" +
                    "if (returnParam) {" +
                        "googleSignInUrl = googleSignInUrl + '?return=' + encodeURIComponent(returnParam);" +
                    "}" +
                "} catch(error) {}" +
                "var form = document.createElement('form');" +
                "form.setAttribute('method', 'post');" +
                "form.setAttribute('action', googleSignInUrl);" +
                "var hiddenField = document.createElement('input');" +
                "hiddenField.setAttribute('type', 'hidden');" +
                "hiddenField.setAttribute('name', 'token');" +
                "hiddenField.setAttribute('value', " + JSONObject.quote(String.valueOf(idToken)) + ");" +
                "form.appendChild(hiddenField);" +
                "document.body.appendChild(form);" +
                "form.submit();";

        WebView currentWebView = activity.getActiveCatalogView().getWebView();
        // A null callback discards the script's result, so there is no confirmation that the form
        // was submitted.
        currentWebView.evaluateJavascript(JSCode, null);

    }

    public void triggerSingInRequest() {

        // With authorized-account filtering off, the chooser lists every Google account on the
        // device, not only ones that used this app before.
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(WEB_CLIENT_ID)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();



            // Listeners registered with the activity are removed when it stops, so a late result
            // after that is dropped.
            oneTapClient.beginSignIn(signInRequest)
                    .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                        @Override
                        public void onSuccess(BeginSignInResult result) {
                            try {
                                // The chosen credential comes back through the activity's result
                                // callback with REQ_ONE_TAP_RESULT_CODE.
                                ActivityCompat.startIntentSenderForResult(activity, result.getPendingIntent().getIntentSender(), MainActivity.REQ_ONE_TAP_RESULT_CODE, null, 0, 0,
                                        0, null);
                            } catch (IntentSender.SendIntentException e) {
                                // A launch failure is only logged, so the activity never gets a
                                // result for this attempt.
                                Log.e("google sign in error", "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            }
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String message = e.getMessage();
                            // Some exceptions carry no message; then nothing is logged at all.
                            if (message != null) {
                                Log.d("google sign in error", message);
                            }
                        }
                    });


    }


}
