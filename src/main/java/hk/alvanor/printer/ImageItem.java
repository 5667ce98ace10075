/*
 * Holds a bitmap placed on a label, resized to the item's box and handed to a Conversion that
 * reports back through this object's listener methods. Those callbacks set the finished or
 * cancelled flag and forward each event to the outer listener. Until conversion finishes, the
 * preview is placeholder text and the command is empty; after cancellation both are withheld.
 * getBitmapData packs the bitmap into one bit per pixel, with each row padded to whole bytes,
 * which matches the byte width in the BITMAP command.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * An {@link ImageItem} represents a bitmap image item object on a label page. It implements the
 * {@link ConversionListener} interface in order to update progress to UI and handle cancellation
 * during bitmap conversion procedure.
 */
class ImageItem extends BaseLabelItem implements ConversionListener {
    private static final String TAG = ImageItem.class.getSimpleName();

    private boolean isCancelled;
    private boolean conversionFinished;
    private Bitmap bitmap;
    private Conversion conversion;
    private ConversionListener conversionListener;

    ImageItem(int x, int y, int width, int height, Bitmap bitmap, UcomLabelManager.GraphicMode graphicMode, ConversionListener listener) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // A source of the same size is copied as a mutable ARGB_8888 bitmap; any other size is
        // stretched to width by height without filtering.
        if (this.width == bitmap.getWidth() && this.height == bitmap.getHeight()) {
            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            this.bitmap = Bitmap.createScaledBitmap(bitmap, this.width, this.height, false);
        }

        this.conversionListener = listener;
        this.conversion = new Conversion(this.bitmap, graphicMode, this);
        conversion.execute();
    }

    @Override
    Bitmap getItemPreview(Context context) {
        Bitmap preview = null;

        if (this.isDimensionSet() && !this.isCancelled()) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Inconsolata-Regular.ttf"));
            paint.setTextSize(UcomLabelManager.Font.MONOSPACE_12x20.height);

            // The baseline of the rendering_image text is at the font height, so its first line
            // falls inside the width-by-height bitmap.
            if (this.isConversionFinished()) {
                preview = this.bitmap;
            } else {
                preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(preview);
                canvas.drawText(context.getString(R.string.rendering_image),
                        0, UcomLabelManager.Font.MONOSPACE_12x20.height, paint);
            }
        }

        return preview;
    }

    @Override
    String getCommand() {
        // Width is given in bytes, rounded up: (20 - 1) / 8 + 1 = 3 for a 20-pixel row.
        return this.isDimensionSet() && this.isConversionFinished() && !this.isCancelled()
                ? "BITMAP " + this.x + "," + this.y + "," + ((this.bitmap.getWidth() - 1) / 8 + 1) + ","
                + this.height + ",0," : "";
    }

    @Override
    public void onProgressUpdate(int percentage) {
        if (this.conversionListener != null) {
            this.conversionListener.onProgressUpdate(percentage);
        }
    }

    @Override
    public void onConversionFinish(Bitmap bitmap) {
        this.conversionFinished = true;

        if (this.conversionListener != null) {
            this.conversionListener.onConversionFinish(bitmap);
        }
    }

    @Override
    public void onConversionCancel() {
        this.isCancelled = true;
        // The flag is set before recycling, so getItemPreview and getCommand stop using the freed
        // bitmap.
        this.bitmap.recycle();

        if (this.conversionListener != null) {
            this.conversionListener.onConversionCancel();
        }
    }

    public void cancelConversion() {
        this.conversion.cancelConversion();
    }

    boolean isCancelled() {
        return this.isCancelled;
    }

    boolean isConversionFinished() {
        return this.conversionFinished;
    }

    private boolean isDimensionSet() {
        return (this.width > 0) && (this.height > 0);
    }

    /**
     * Converts bitmap data to byte[] for sending with socket.
     *
     * @return A byte[] for bitmap data.
     */
    byte[] getBitmapData() {
        int oldWidth = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();

        int[] allPixels = new int[oldWidth * height];
        // With a width of 20, REM is 4 and CORRECT_BYTE is 0xFF >> 4 = 0x0F, the four unused low
        // bits.
        final int REM = oldWidth % 8;
        // Sets only the padding bits of the last byte in each row
        final byte CORRECT_BYTE = (byte) (REM == 0 ? 0x00 : 0xFF >> REM);
        this.bitmap.getPixels(allPixels, 0, oldWidth, 0, 0, oldWidth, height);

        int newWidth = (oldWidth - 1) / 8 + 1;
        byte[] bytePixels = new byte[newWidth * height];

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < oldWidth; j++) {
                int pixelIndex = oldWidth * i + j;
                // Bits run most significant first: pixel 13 lands in byte 1 of its row, at shift
                // 2.
                int byteIndex = newWidth * i + j / 8;
                int bitShift = 7 - j % 8;
                // Only the low byte of the ARGB value, the blue channel, is tested, so pixels with
                // zero blue stay 0.
                if ((allPixels[pixelIndex] & 0x000000FF) > 0x00) {
                    bytePixels[byteIndex] |= 0x01 << bitShift;
                }
            }
            // Padding bits get the same 1 value as pixels with nonzero blue.
            bytePixels[(i + 1) * newWidth - 1] |= CORRECT_BYTE;
        }

        return bytePixels;
    }
}
