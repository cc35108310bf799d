/*
 * Connects a WebView file-chooser request to an activity result: the caller stores the WebView's
 * ValueCallback, and optionally a file path, then launches an intent through the launcher. When
 * the result arrives, the chosen URI or the stored path is handed to the callback, which is then
 * cleared.
 */
package ru.caltaria.stosps.Catalog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ru.caltaria.stosps.MainActivity;

public class WebViewChooseFile {
    private final MainActivity mainActivity;
    private final ActivityResultLauncher<Intent> chooseFileActivityResultLauncher;
    private ValueCallback<Uri[]> filePathCallback;
    private String filePath;

    public WebViewChooseFile(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Registered in the constructor because activity-result registration must happen before
        // the activity reaches STARTED, so this object has to be created during MainActivity
        // setup.
        chooseFileActivityResultLauncher =
                mainActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        (ActivityResult result) -> {
                            // With no pending callback the result is dropped.
                            if(filePathCallback == null) {
                                return;
                            }

                            // Null is what the WebView gets on cancel or failure, which ends the
                            // pending chooser request.
                            Uri[] uris = null;
                            if(result.getResultCode() == Activity.RESULT_OK) {
                                Intent intent = result.getData();
                                if(intent != null) {
                                    String dataString = intent.getDataString();
                                    if (dataString != null) {
                                        uris = new Uri[] {Uri.parse(dataString)};
                                    }
                                } else {
                                    // With no result intent, the path stored earlier through
                                    // setFilePath is used; an intent without data yields null even
                                    // if a path was set.
                                    if(filePath != null) {
                                        uris = new Uri[] {Uri.parse(filePath)};
                                    }
                                }
                            }
                            filePathCallback.onReceiveValue(uris);
                            // Cleared so each callback gets exactly one value and a later result
                            // cannot reach a stale request.
                            filePathCallback = null;
                        });
    }

    public ActivityResultLauncher<Intent> getChooseFileActivityResultLauncher() {
        return chooseFileActivityResultLauncher;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Must be set before launching the chooser intent, or the result is ignored.
     */
    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }
}
