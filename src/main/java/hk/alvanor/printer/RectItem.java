/*
 * Draws a filled black rectangle: the preview is a solid black bitmap of the item's size, and the
 * command is a BAR line with x, y, width and height.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * A {@link RectItem} represents a rectangle block on a label page.
 */
class RectItem extends BaseLabelItem {

    RectItem(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    Bitmap getItemPreview(Context context) {
        // Width and height must be positive, because Bitmap.createBitmap rejects empty sizes.
        Bitmap preview = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(Color.BLACK);
        return preview;
    }

    @Override
    String getCommand() {
        return "BAR " + this.x + "," + this.y + "," + this.width + "," + this.height + "\n";
    }
}
