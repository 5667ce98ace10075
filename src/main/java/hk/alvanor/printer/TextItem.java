/*
 * Lays out text split on newlines, using one font, a size multiplier for each axis and a rotation.
 * The preview draws each line with a monospace asset font, then scales and rotates the result. The
 * command emits one TEXT line per text line, stepping down by font height plus separation.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A {@link TextItem} represents a text field on a label page. The text field is rotatable
 * according to {@link Rotatable} interface.
 */
class TextItem extends BaseLabelItem implements Rotatable {
    private String text;
    private UcomLabelManager.Font font;
    /**
     * Multipliers start at 1, and their setters keep them within 1 to 10.
     */
    private int fontWidth = 1;
    private int fontHeight = 1;
    private int rotation;

    TextItem(int x, int y, String text) {
        this(x, y, text, 0);
    }

    TextItem(int x, int y, String text, int rotation) {
        this(x, y, text, rotation, UcomLabelManager.Font.GB_24x24);
    }

    TextItem(int x, int y, String text, int rotation, UcomLabelManager.Font font) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.rotation = rotation;
        this.font = font;
    }

    @Override
    Bitmap getItemPreview(Context context) {
        Paint labelSpecPaint = new Paint();
        labelSpecPaint.setStyle(Paint.Style.FILL);
        labelSpecPaint.setColor(Color.BLACK);
        labelSpecPaint.setAntiAlias(true);
        labelSpecPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
                "Inconsolata-Regular.ttf"));
        labelSpecPaint.setTextSize(this.font.height);

        Rect bounds = new Rect();
        String[] splitText = this.getSplitString();

        int width = 0;
        int height = 0;

        for (String t : splitText) {
            labelSpecPaint.getTextBounds(t, 0, t.length(), bounds);
            if (bounds.width() > width) {
                width = bounds.width();
            }
            height += this.font.height;
        }

        // Math.max keeps the width at least 1, since text made only of empty lines measures zero
        // and createBitmap rejects a zero width.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        height = 0;
        for (String t : splitText) {
            // Baselines sit at multiples of the font height, so line k (counting from 0) is drawn
            // at (k + 1) * height and its top stays inside the bitmap.
            height += this.font.height;
            canvas.drawText(t, 0, height, labelSpecPaint);
        }

        // Scaling without filtering keeps edges hard; a fontWidth of 2 doubles the bitmap's width.
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * this.fontWidth,
                bitmap.getHeight() * this.fontHeight, false);

        if (this.rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(this.rotation);
            // The rotated bitmap is the bounding box of the turned image, which Label.getPreview
            // repositions according to rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }


        return bitmap;
    }

    @Override
    String getCommand() {
        String text = "";
        String[] splitText = this.getSplitString();
        int textY = 0;
        for (String t : splitText) {
            // Spaces become backspace characters before quotes are escaped.
            String escapedText = escapeQuotes(t.replaceAll(" ", "\b"));
            text += "TEXT " + this.x + "," + (this.y + textY)
                    + ",\"" + this.font.key + "\",";
            text += this.rotation + "," + this.fontWidth + "," + this.fontHeight
                    + ",\"" + escapedText + "\"\n";
            // With a font height of 20, a separation of 4 and a fontHeight of 2, each line is
            // placed 48 lower than the previous one.
            textY += (this.font.height + UcomLabelManager.DEFAULT_FONT_SEPARATION) * this.fontHeight;
        }

        return text;
    }

    @Override
    public int getRotation() {
        return this.rotation;
    }

    void setFontWidth(int fontWidth) {
        // Out-of-range values are clamped, so 0 becomes 1 and 15 becomes 10.
        if (fontWidth < 1) {
            fontWidth = 1;
        } else if (fontWidth > 10) {
            fontWidth = 10;
        }

        this.fontWidth = fontWidth;
    }

    void setFontHeight(int fontHeight) {
        if (fontHeight < 1) {
            fontHeight = 1;
        } else if (fontHeight > 10) {
            fontHeight = 10;
        }

        this.fontHeight = fontHeight;
    }

    private String[] getSplitString() {
        // String.split drops trailing empty strings, so trailing newlines add no lines.
        return this.text.split("\\n");
    }
}
