/*
 * Handles the WebView's browser-side callbacks: it writes page console output to the debug log,
 * stops the refresh spinner when loading reaches 100 percent, and answers file inputs on the page.
 * For a file request it checks camera permission, plus storage permissions below Android 13 (API
 * 33). If any are missing, it asks for them and cancels the request. Otherwise it gives the
 * callback to the activity's WebViewChooseFile and launches a chooser that offers content
 * selection and, where possible, a camera capture into a new image file.
 */
package ru.caltaria.stosps.Catalog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.caltaria.stosps.MainActivity;

public class CatalogWebChromeClient extends WebChromeClient
{
    private final CatalogView catalogView;
    private final MainActivity mainActivity;

    public CatalogWebChromeClient(CatalogView catalogView)
    {
        this.catalogView = catalogView;
        mainActivity = catalogView.getMainActivity();
    }

    /**
     * Creates an empty JPEG in the shared public Pictures directory; createTempFile adds a random
     * part after the timestamp prefix, and an IOException is passed on to the caller.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        return imageFile;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("100sp", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning the superclass result keeps the platform's default handling alongside this log
        // line.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Only the final value of 100 turns off the spinner started by a refresh or a navigation.
        if (newProgress == 100) {
            catalogView.getSwipeRefresh().setRefreshing(false);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        List<String> permissionsToRequest = new ArrayList<>();
        List<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.CAMERA);
        // storage permissions only for older versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Collects only permissions not yet granted; an empty list means the chooser can open at
        // once.
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            WebViewChooseFile webViewChooseFile = mainActivity.getWebViewChooseFile();
            // The callback is stored in WebViewChooseFile, which also owns the launcher used
            // below.
            webViewChooseFile.setFilePathCallback(filePathCallback);

            // Create the File where the photo should go
            File photoFile = null;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", webViewChooseFile.getFilePath());
                } catch (IOException ex) {
                    // A failed file creation is reported as a new exception without the original
                    // one, and the camera option is dropped below.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Image file creation failed"));
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The capture target is recorded in WebViewChooseFile as a file: URI and
                    // handed to the camera as EXTRA_OUTPUT.
                    webViewChooseFile.setFilePath("file:" + photoFile.getAbsolutePath());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted; CATEGORY_OPENABLE limits results to content that can be
            // opened as a stream.
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The content picker is the chooser's main intent, and the camera intent, if any, is
            // offered as an extra initial option; an empty array leaves only the picker.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            webViewChooseFile.getChooseFileActivityResultLauncher().launch(chooserIntent);
        } else {
            // The permissions are requested with request code 0, and the page's request is
            // answered with null at once, which cancels it; the user has to choose again after
            // granting.
            ActivityCompat.requestPermissions(mainActivity, permissionsToRequest.toArray(new String[0]), 0);
            filePathCallback.onReceiveValue(null);
        }

        // Both branches return true, telling the WebView that this client handles the file
        // request.
        return true;
    }
}
