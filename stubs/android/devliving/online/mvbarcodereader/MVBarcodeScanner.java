/*
 * Stand-in for the MVBarcodeScanner camera scanner, which no registry here serves. launchScanner
 * asks for a scan under the given request code; whatever answers it returns an Intent with a
 * "Barcode" extra (a com.google.android.gms.vision.barcode.Barcode) to the activity's
 * onActivityResult, as the real scanner does.
 */
package devliving.online.mvbarcodereader;

import android.app.Activity;
import android.content.Intent;

public class MVBarcodeScanner {
    public static final String ACTION_SCAN = "devliving.online.mvbarcodereader.SCAN";
    public static final String EXTRA_SCANNING_MODE = "scanningMode";
    public static final String EXTRA_FORMATS = "formats";

    public enum ScanningMode {
        SINGLE_AUTO
    }

    private final ScanningMode scanningMode;
    private final int formats;

    private MVBarcodeScanner(Builder builder) {
        scanningMode = builder.scanningMode;
        formats = builder.formats;
    }

    public void launchScanner(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_SCANNING_MODE, scanningMode.name());
        intent.putExtra(EXTRA_FORMATS, formats);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Builder {
        private ScanningMode scanningMode = ScanningMode.SINGLE_AUTO;
        private int formats;

        public Builder setScanningMode(ScanningMode scanningMode) {
            this.scanningMode = scanningMode;
            return this;
        }

        public Builder setFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public MVBarcodeScanner build() {
            return new MVBarcodeScanner(this);
        }
    }
}
