/*
 * Label item wrapping a caller-supplied command string, which getCommand returns with one newline
 * appended; it has no preview.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;

class CustomStringItem extends BaseLabelItem {

    private String command;

    CustomStringItem(String command) {
        this.command = command;
    }

    @Override
    Bitmap getItemPreview(Context context) {
        return null;
    }

    @Override
    String getCommand() {
        return command + "\n";
    }
}
