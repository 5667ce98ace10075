/*
 * Label item holding a bitmap field; it returns null for both its preview and its command.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;

class BitmapItem extends BaseLabelItem {

    private Bitmap bitmap;

    @Override
    Bitmap getItemPreview(Context context) {
        return null;
    }

    @Override
    String getCommand() {
        return null;
    }
}
