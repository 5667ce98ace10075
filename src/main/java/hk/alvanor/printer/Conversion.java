/*
 * Converts a Bitmap to black-and-white dots in place on an AsyncTask. doInBackground first redraws
 * the bitmap through a grayscale filter, with a hard threshold added in NONE mode. It then runs
 * the pass chosen by GraphicMode (error diffusion, 5x5 dithering, 4x4 pattern tones, or circles
 * sized by darkness) and publishes percent progress as it goes. The listener gets progress
 * updates, then the converted bitmap on finish, or the cancel call. The caller's bitmap is the one
 * changed and handed back, so it must be mutable.
 */
package hk.alvanor.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

class Conversion extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "Conversion";

    private Bitmap mBitmap;
    private ConversionListener mListener;
    private UcomLabelManager.GraphicMode mGraphicMode;
    private boolean mIsCancelled;
    /**
     * Side of one CIRCLES cell in pixels; a dot's diameter is circleWidth times the cell's
     * darkness, plus 1.
     */
    private int circleWidth = 6;

    Conversion(Bitmap bitmap, UcomLabelManager.GraphicMode graphicMode, ConversionListener conversionListener) {
        mBitmap = bitmap;
        mGraphicMode = graphicMode;
        mListener = conversionListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        int l_gray, l_dif;
        double l_intensity;

        Paint paint = new Paint();

        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 makes red, green and blue equal, so every pass below reads gray from the
        // low byte alone.
        colorMatrix.setSaturation(0);
        if (mGraphicMode == UcomLabelManager.GraphicMode.NONE) {
            final float m = 255f;
            final float t = -255 * 128f;
            // Each channel becomes 255*c + alpha - 32640. For an opaque pixel that is 255*(c -
            // 127), so after clamping gray 128 goes to 255 (white) and gray 127 goes to 0 (black).
            ColorMatrix thresholdMatrix = new ColorMatrix(new float[] {
                    m, 0, 0, 1, t,
                    0, m, 0, 1, t,
                    0, 0, m, 1, t,
                    0, 0, 0, 1, 0
            });
            colorMatrix.postConcat(thresholdMatrix);
        }
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        Canvas canvas = new Canvas(mBitmap);
        // Drawing the bitmap onto itself applies the filter in place, and every mode works from
        // this filtered image.
        canvas.drawBitmap(mBitmap, 0, 0, paint);

        try {

            int progress, prevProgress = -1;
            switch (mGraphicMode) {
                // Pixels above 128 turn white and carry the error gray-255; the others turn black
                // and carry the error gray. The error spreads with Floyd–Steinberg weights: 7/16
                // right, 1/16 down-right, 5/16 down and 3/16 down-left, truncated toward zero and
                // clamped to 0..255. For example, gray 100 turns black and adds (int)43.75 = 43 to
                // its right neighbour, while gray 200 turns white and adds (int)(-24.06) = -24.
                case ERROR_DIFFUSION:
                    for (int y = 0; y < height; y++) {
                        // Progress is published only when the whole percent rises, so a pass makes
                        // at most 100 calls.
                        progress = y * 100 / height;
                        if (progress > prevProgress) {
                            prevProgress = progress;
                            publishProgress(prevProgress);
                        }
                        for (int x = 0; x < width; x++) {
                            l_gray = mBitmap.getPixel(x, y) & 0xFF;
                            double dif = l_gray;
                            if (l_gray > 128) {
                                mBitmap.setPixel(x, y, (mBitmap.getPixel(x, y) & 0xFF000000) + 0xFFFFFF);
                                dif = -(255 - dif);
                            } else {
                                mBitmap.setPixel(x, y, mBitmap.getPixel(x, y) & 0xFF000000);
                            }

                            int l_grayPlus;
                            if ((x + 1) < mBitmap.getWidth()) {
                                l_grayPlus = mBitmap.getPixel(x + 1, y) & 0xFF;
                                l_grayPlus += (int) (0.4375 * dif); //x+1, y
                                l_grayPlus = getValidGray(l_grayPlus);
                                mBitmap.setPixel(x + 1, y, (mBitmap.getPixel(x + 1, y) & 0xFF000000) + (l_grayPlus<<16) + (l_grayPlus <<8) + l_grayPlus);

                                if ((y + 1) < mBitmap.getHeight()) {
                                    l_grayPlus = mBitmap.getPixel(x + 1, y + 1) & 0xFF;
                                    l_grayPlus += (int) (0.0625 * dif); //x+1, y+1
                                    l_grayPlus = getValidGray(l_grayPlus);
                                    mBitmap.setPixel(x + 1, y + 1, (mBitmap.getPixel(x + 1, y + 1) & 0xFF000000) + (l_grayPlus<<16) + (l_grayPlus <<8) + l_grayPlus);
                                }
                            }

                            if ((y + 1) < mBitmap.getHeight()) {
                                l_grayPlus = mBitmap.getPixel(x, y + 1) & 0xFF;
                                l_grayPlus += (int) (0.3125 * dif); //x, y+1
                                l_grayPlus = getValidGray(l_grayPlus);
                                mBitmap.setPixel(x, y + 1, (mBitmap.getPixel(x, y + 1) & 0xFF000000) + (l_grayPlus<<16) + (l_grayPlus <<8) + l_grayPlus);

                                if ((x - 1) >= 0) {
                                    l_grayPlus = mBitmap.getPixel(x - 1, y + 1) & 0xFF;
                                    l_grayPlus += (int) (0.1875 * dif); //x-1, y+1
                                    l_grayPlus = getValidGray(l_grayPlus);
                                    mBitmap.setPixel(x - 1, y + 1, (mBitmap.getPixel(x - 1, y + 1) & 0xFF000000) + (l_grayPlus<<16) + (l_grayPlus <<8) + l_grayPlus);
                                }
                            }
                        }
                    }
                    break;
                case DITHERING:
                    // Walks 5x5 tiles column by column, so progress follows x here instead of y.
                    for (int x = 0; x < mBitmap.getWidth(); x+=5) {
                        progress = x * 100 / width;
                        if (progress > prevProgress) {
                            prevProgress = progress;
                            publishProgress(prevProgress);
                        }
                        for (int y = 0; y < mBitmap.getHeight(); y+=5) {
                            drawToneDithering(x, y, mBitmap);
                        }
                    }
                    break;
                case RYLANDERS:
                    for (int x = 0; x < mBitmap.getWidth(); x+=4) {
                        progress = x * 100 / width;
                        if (progress > prevProgress) {
                            prevProgress = progress;
                            publishProgress(prevProgress);
                        }
                        for (int y = 0; y < mBitmap.getHeight(); y+=4) {
                            l_intensity = getSquareIntensityRylanders(x, y, mBitmap);
                            drawToneRylanders(x, y, mBitmap, l_intensity);
                        }
                    }
                    break;
                case CIRCLES:
                    l_dif = 0;
                    int circlesDistance = 0;
                    // Cells are circleWidth + circlesDistance apart; with distance 0 they tile the
                    // image without gaps.
                    for (int y = 0; y < mBitmap.getHeight(); y += (circleWidth + circlesDistance)) {
                        progress = y * 100 / height;
                        if (progress > prevProgress) {
                            prevProgress = progress;
                            publishProgress(prevProgress);
                        }
                        for (int x = l_dif; x < mBitmap.getWidth(); x += (circleWidth + circlesDistance)) {
                            l_intensity = getSquareIntensityCircles(x, y, mBitmap);
                            // The 1/circleWidth bias gives even a white cell a dot. Darkness 0
                            // gives diameter 1 at offset (6-1)/2 = 2.5, which the cast turns into
                            // x+2.
                            l_intensity += (double) 1 / circleWidth;

                            paint.setColor(Color.WHITE);
                            canvas.drawRect(x, y, x + circleWidth + circlesDistance, y + circleWidth + circlesDistance, paint);

                            paint.setColor(Color.BLACK);
                            int posX = (int) (x + (circleWidth - circleWidth * l_intensity) / 2);
                            int posY = (int) (y + (circleWidth - circleWidth * l_intensity) / 2);

                            RectF rectF = new RectF(posX, posY, (int) (posX + circleWidth * l_intensity), (int) (posY + circleWidth * l_intensity));
                            canvas.drawArc(rectF, 1, 360, false, paint);
                        }
                        int shift = 0;
                        // l_dif is the start column of the next row; with shift 0 it stays 0, so
                        // the rows are not staggered.
                        l_dif = (l_dif + shift) % circleWidth;
                    }
                    break;
            }
        } catch (IllegalStateException ignore) {
        }

        // The passes never read mIsCancelled, so a pass always runs to its end. The flag only
        // decides whether the finished bitmap is reported.
        return mIsCancelled;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length > 0) {
            if (mListener != null)
                mListener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean isCancelled) {
        if (mListener != null && !mIsCancelled)
            mListener.onConversionFinish(mBitmap);
    }

    boolean isConversionCancelled() {
        return mIsCancelled;
    }

    /**
     * Sets the flag read by onPostExecute and isConversionCancelled, and calls onConversionCancel
     * at once on the calling thread.
     */
    void cancelConversion() {
        mIsCancelled = true;
        if (mListener != null)
            mListener.onConversionCancel();
    }

    private static final int DOT_AREA_5 = 5;
    private static final int DOT_AREA_4 = 4;
    private static final int[] arrDither = {167,200,230,216,181,94,72,193,242,232,36,52,222,167,200,181,126,210,94,72,232,153,111,36,52};
    private static final int[] arrPattern = {1, 9, 3, 11, 5, 13, 7, 15, 4, 12, 2, 10, 8, 16, 6, 14};

    /**
     * Clamps to 0..255, so -24 becomes 0 and 300 becomes 255.
     */
    private int getValidGray(int a_value) {
        if (a_value < 0) {
            a_value = 0;
        } else {
            if (a_value > 255) {
                a_value = 255;
            }
        }
        return a_value;
    }

    /**
     * Cell i of the tile sits at column i%5 and row i/5. It turns black when its darkness,
     * 255-gray, exceeds arrDither[i], and cells past the bitmap edge are skipped.
     */
    private void drawToneDithering(int a_x, int a_y, Bitmap bitmap) {
        int l_x, l_y;
        int l_grayIntensity;

        for (int i = 0; i < 25; i++) {
            l_x = i % DOT_AREA_5;
            l_y = i / DOT_AREA_5;

            if ((a_x + l_x) < bitmap.getWidth() && (a_y + l_y) < bitmap.getHeight()) {
                l_grayIntensity = 255 - (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF);

                if (l_grayIntensity > arrDither[i]) {
                    bitmap.setPixel(a_x + l_x, a_y + l_y, bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF000000);
                } else {
                    bitmap.setPixel(a_x + l_x, a_y + l_y, (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF000000) + 0xFFFFFF);
                }
            }
        }
    }

    /**
     * The tone is floor(intensity*15), computed by dividing by 1/15, and a cell turns black when
     * tone >= arrPattern[i]. arrPattern holds 1 to 16 once each, so in a full tile tone t blackens
     * t of the 16 cells. For example, intensity 0.5 gives 7.5, floored to 7 black cells.
     */
    private void drawToneRylanders(int a_x, int a_y, Bitmap bitmap, double a_intensity) {
        int l_x, l_y;
        int l_toneIntensity;
        double l_factor = ((double) 1 / 15);

        l_toneIntensity = (int) Math.floor(a_intensity / l_factor);

        for (int i = 0; i < 16; i++) {
            l_x = i % DOT_AREA_4;
            l_y = i / DOT_AREA_4;

            if ((a_x + l_x) < bitmap.getWidth() && (a_y + l_y) < bitmap.getHeight()) {
                if (l_toneIntensity >= arrPattern[i]) {
                    bitmap.setPixel(a_x + l_x, a_y + l_y, bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF000000);
                } else {
                    bitmap.setPixel(a_x + l_x, a_y + l_y, (bitmap.getPixel(a_x + l_x, a_y + l_y) & 0xFF000000) + 0xFFFFFF);
                }
            }
        }
    }

    /**
     * Average darkness of a 4x4 tile on a 0..1 scale. Cells past the edge add nothing but still
     * count in the divisor, so edge tiles come out lighter.
     */
    private double getSquareIntensityRylanders(int a_x, int a_y, Bitmap l_image) {
        double l_totalValue = 0;

        for (int y = 0; y < DOT_AREA_4; y++) {
            for (int x = 0; x < DOT_AREA_4; x++) {
                if (((a_x + x) < l_image.getWidth() && (a_y + y) < l_image.getHeight()))
                    l_totalValue += 255 - (l_image.getPixel(a_x + x, a_y + y) & 0xFF);
            }
        }
        return l_totalValue / (255 * DOT_AREA_4 * DOT_AREA_4);
    }

    /**
     * The same average over a circleWidth square, except that the > 0 tests also leave out column
     * 0 and row 0.
     */
    private double getSquareIntensityCircles(int a_x, int a_y, Bitmap l_image) {
        double l_totalValue = 0;

        for (int y = 0; y < circleWidth; y++) {
            for (int x = 0; x < circleWidth; x++) {
                if (((a_x + x) > 0 && (a_x + x) < l_image.getWidth() && (a_y + y) > 0 && (a_y + y) < l_image.getHeight()))
                    l_totalValue += 255 - (l_image.getPixel(a_x + x, a_y + y) & 0xFF);
            }
        }
        return l_totalValue / (255 * circleWidth * circleWidth);
    }
}
