/*
 * Label item carrying raw command bytes. Its string command is empty, and BaseConnection sends
 * getCommandData unchanged through writeln instead.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;

class CustomByteItem extends BaseLabelItem {

    private byte[] command;

    CustomByteItem(byte[] command) {
        this.command = command;
    }

    @Override
    Bitmap getItemPreview(Context context) {
        return null;
    }

    @Override
    String getCommand() {
        return "";
    }

    byte[] getCommandData() {
        return command;
    }
}
