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
        int columns = bitMatrix.getWidth();
        int rows = bitMatrix.getHeight();
        int background = transparent ? Color.TRANSPARENT : Color.WHITE;

        int[] pixels = new int[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                pixels[row * columns + column] = bitMatrix.get(column, row) ? Color.BLACK : background;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, columns, 0, 0, columns, rows);
        return bitmap;
    }

    /**
     * Escapes each double quote as the printer's \["], so that the text can stand between the
     * quotes of a command.
     */
    String escapeQuotes(String text) {
        return text.replaceAll("\"", "\\\\[\"]");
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
