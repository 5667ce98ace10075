/*
 * Callbacks a Conversion makes for progress percent, the finished bitmap and cancellation.
 */
package hk.alvanor.printer;

import android.graphics.Bitmap;

public interface ConversionListener {
    void onProgressUpdate(int percentage);
    void onConversionFinish(Bitmap bitmap);
    void onConversionCancel();
}
