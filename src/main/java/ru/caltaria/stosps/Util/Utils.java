/*
 * Two static helpers: one copies text to the clipboard and reports the outcome with a toast, and
 * one converts dp to pixels using the application's display density.
 */
package ru.caltaria.stosps.Util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import ru.caltaria.stosps.Core.AppController;

public class Utils {
    public static void  copyTextToClipBoard(Context context, String text, String message) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        try {
            // Any exception here swaps the caller's success message for a fixed generic error
            // toast.
            clipboard.setPrimaryClip(clip);
            AppController.showToast(message, Toast.LENGTH_SHORT);
        }catch (Exception e) {
            AppController.showToast("Произошла ошибка", Toast.LENGTH_SHORT);
        }
    }
    public static int getDp(int dp) {
        Resources r = AppController.getAppContext().getResources();
        // The cast truncates: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (int) (dp * r.getDisplayMetrics().density);
    }
}
