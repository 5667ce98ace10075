/*
 * Collects label items in insertion order and turns them into either a preview bitmap or a single
 * printer command string. Width and height are kept in millimetres for the SIZE command and
 * converted at 8 pixels per millimetre for the preview. Both outputs walk the same item list, and
 * each item supplies its own bitmap or command fragment. setSize must be called with positive
 * values before getPreview returns anything.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Label} represents a label display on the label printer. It is composed of multiple
 * {@link BaseLabelItem} to show texts, images, QR codes, etc.
 */
class Label {
    int width;
    int height;
    /**
     * Number of copies, written as the second argument of PRINT.
     */
    int qty = 1;
    private boolean showBoundaries;

    private List<BaseLabelItem> items = new ArrayList<>();

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidthPx() {
        // At 8 pixels per millimetre, a 40 mm label is 320 pixels wide.
        return width * 8;
    }

    int getHeightPx() {
        return height * 8;
    }

    boolean isDimensionSet() {
        return (this.width > 0) && (this.height > 0);
    }

    void addItem(BaseLabelItem item) {
        this.items.add(item);
    }

    void clear() {
        this.items.clear();
    }

    /**
     * Unlike clear, this also zeroes the size, so isDimensionSet fails and getPreview returns null
     * until setSize is called again.
     */
    void reset() {
        this.width = 0;
        this.height = 0;
        this.clear();
    }

    List<BaseLabelItem> getItems() {
        // Returns the live list, so changes made by callers alter this label.
        return this.items;
    }

    /**
     * Cancels all image conversion for the labels.
     */
    void cancelConversion() {
        for (BaseLabelItem item : this.items) {
            if (item instanceof ImageItem) {
                ((ImageItem) item).cancelConversion();
            }
        }
    }

    void showBoundaries(boolean showBoundaries) {
        this.showBoundaries = showBoundaries;
    }

    /**
     * Get the label preview of the label.
     *
     * @param context App's context.
     *
     * @return A {@link Bitmap} object representing the preview of the label.
     */
    Bitmap getPreview(Context context) {
        Bitmap preview = null;

        if (this.isDimensionSet()) {
            // Adds five spare pixels per axis; the rounded background is inset 5 from every edge,
            // so for a 320-pixel label it spans x 5 to 320.
            preview = Bitmap.createBitmap(this.getWidthPx() + 5, this.getHeightPx() + 5, Bitmap.Config.ARGB_8888);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(ResourcesCompat.getColor(
                    context.getResources(), R.color.labelBackground, null));
            backgroundPaint.setAntiAlias(true);

            Canvas canvas = new Canvas(preview);
            RectF backgroundRect = new RectF(5, 5, canvas.getWidth() - 5, canvas.getHeight() - 5);
            canvas.drawRoundRect(backgroundRect, 5, 5, backgroundPaint);

            for (BaseLabelItem item : this.items) {
                Bitmap bitmap = item.getItemPreview(context);

                if (bitmap != null) {
                    // Items are shifted 10 pixels right but not down in the preview.
                    int x = item.x + 10;
                    int y = item.y;

                    // Adjust the bitmap position accordingly with different items rotation
                    if (item instanceof Rotatable) {
                        // The anchor is treated as the right edge at 90 degrees, the bottom-right
                        // corner at 180 and the bottom edge at 270, so the draw position moves
                        // back by the bitmap's size; any other rotation draws at the anchor.
                        switch (((Rotatable) item).getRotation()) {
                            case Rotatable.ROTATION_90:
                                x = x - bitmap.getWidth();
                                break;
                            case Rotatable.ROTATION_180:
                                x = x - bitmap.getWidth();
                                y = y - bitmap.getHeight();
                                break;
                            case Rotatable.ROTATION_270:
                                y = y - bitmap.getHeight();
                                break;
                        }
                    }

                    Paint paint = new Paint();
                    canvas.drawBitmap(bitmap, x, y, paint);

                    if (showBoundaries) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.RED);
                        paint.setStrokeWidth(1f);
                        canvas.drawRect(x, y, bitmap.getWidth() + x, bitmap.getHeight() + y, paint);
                    }
                }

            }
        }

        return preview;
    }

    /**
     * Stitch the label command based on the label item list.
     *
     * @return A String object representing the label command.
     */
    String getCommand() {
        // A 40 by 30 label with qty 2 yields CLS, DIRECTION 0, SIZE 40 mm,30 mm, then each item's
        // fragment in insertion order, then PRINT 1,2 with no trailing newline.
        String command = "CLS\n"
                + "DIRECTION 0\n"
                + "SIZE " + this.width + " mm," + this.height + " mm\n";

        for (BaseLabelItem item : this.items) {
            command += item.getCommand();
        }

        command += "PRINT 1," + qty;

        return command;
    }
}
