/*
 * Drives three features that leave the app and come back with a result: the barcode scanner,
 * Google one-tap sign-in and the WebView file chooser. Each test triggers the feature from the
 * page bridge or the chrome client and captures the started activity or the logged error. It then
 * feeds a crafted result back and checks what the page receives. For sign-in, the result intent is
 * built by hand, with reflection reaching a constructor that is not public.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import ru.caltaria.stosps.Catalog.CatalogView;

/** Barcode scan, Google sign-in and file upload. */
public class DeviceTest extends AppHost {

    @Test
    public void scannedBarcodeOpensItsInfoPage() {
        MainActivity activity = launch();

        page(activity.getActiveCatalogView()).scanBarcode();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan is started for a result under the app's own request code, which routes the
        // answer back to it.
        assertEquals(MainActivity.SCAN_BARCODE_RESULT_CODE, scan.requestCode);
        Barcode barcode = new Barcode();
        barcode.displayValue = "4600000000017";
        // The Barcode goes in the "Barcode" extra; its displayValue ends up as the barcode query
        // parameter of the info page.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("Barcode", barcode));

        assertEquals(MainActivity.BASE_URL + "/distributor/barcoder/barcodeInfo?barcode=4600000000017",
                shadowOf(activity.getActiveCatalogView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void signInCredentialPostsItsIdTokenFromThePage() throws Exception {
        MainActivity activity = launch();
        page(activity.getActiveCatalogView()).googleSingIn();
        // The answer is Play services' own (absent here); the app's manifest must not be what fails.
        await(() -> !ShadowLog.getLogsForTag("google sign in error").isEmpty());
        // Every logged sign-in error is checked, not only the first.
        for (ShadowLog.LogItem error : ShadowLog.getLogsForTag("google sign in error")) {
            assertFalse(error.msg, error.msg.contains("AndroidManifest.xml"));
        }
        // The nine-argument constructor is found by its exact parameter types and opened with
        // setAccessible; if those types change, getDeclaredConstructor throws
        // NoSuchMethodException.
        Constructor<SignInCredential> constructor = SignInCredential.class.getDeclaredConstructor(String.class, String.class,
                String.class, String.class, Uri.class, String.class, String.class, String.class,
                com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class);
        constructor.setAccessible(true);
        Intent answer = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, answer, "status");
        SafeParcelableSerializer.serializeToIntentExtra(
                constructor.newInstance("anna@shop.example", null, null, null, null, null, "id.token'1", null, null), answer, "sign_in_credential");

        // The answer goes straight to onActivityResult under the one-tap request code.
        activity.onActivityResult(MainActivity.REQ_ONE_TAP_RESULT_CODE, Activity.RESULT_OK, answer);

        String script = shadowOf(activity.getActiveCatalogView().getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("form.setAttribute('action', googleSignInUrl)"));
        assertTrue(script, script.contains("'/googleAuth/googleAuth/registerByIdToken'"));
        // The token contains an apostrophe; JSONObject.quote wraps it in double quotes, giving
        // "id.token'1", so it cannot end a single-quoted string in the script.
        assertTrue(script, script.contains(JSONObject.quote("id.token'1")));
    }

    @Test
    public void fileChooserAsksPermissionsThenAnswersThePickedFileOrNull() {
        MainActivity activity = launch();
        CatalogView catalogView = activity.getActiveCatalogView();
        WebView webView = catalogView.getWebView();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // Without camera and storage permissions, the callback gets null at once and a permission
        // request with code 0 is made.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions granted, a chooser intent is started for a result instead.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked content URI comes back as a one-element array.
        assertArrayEquals(new Uri[] {picked}, answers.get(1));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Cancelling with no data answers null, the third answer the callback has seen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
