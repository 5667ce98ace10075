package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;

/**
 * A {@link BaseLabelItem} is one item on a {@link Label}: its position and size in dots, its
 * preview and its printer command.
 */
abstract class BaseLabelItem {
    int x;
    int y;
    int width;
    int height;

    abstract Bitmap getItemPreview(Context context);

    abstract String getCommand();

    /**
     * Draws a ZXing matrix at its own size, with its set cells black.
     *
     * @param transparent True leaves the unset cells transparent so the label's background shows,
     *                    false paints them white.
     */
    Bitmap createBitmap(BitMatrix bitMatrix, boolean transparent) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int background = transparent ? Color.TRANSPARENT : Color.WHITE;

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : background;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Appends zeroes to the text until it is the given length, for example "123" and 7 give
     * "1230000".
     */
    String appendZeroes(String text, int length) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < length) {
            builder.append('0');
        }
        return builder.toString();
    }
}
