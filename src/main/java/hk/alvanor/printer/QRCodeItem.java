/*
 * Describes a QR code by position, text and module size, rendered either as a zxing preview bitmap
 * or as a QRCODE command line; both use high error correction.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * A {@link QRCodeItem} represents a QR code on a label page.
 */
class QRCodeItem extends BaseLabelItem {
    /**
     * Preview pixels per unit of size: a size of 4 gives a 100 by 100 pixel code.
     */
    private static final double UNIT_SIZE = 25;

    private String content;
    private int size;

    QRCodeItem(int x, int y, String content, int size) {
        this.x = x;
        this.y = y;
        this.content = content;
        this.size = size;
    }

    @Override
    Bitmap getItemPreview(Context context) {
        int codeWidth = 0;
        int codeHeight = 0;
        Bitmap bitmap = null;

        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A zero quiet-zone margin makes the preview start exactly at the item position.
            hintMap.put(EncodeHintType.MARGIN, 0);
            codeWidth = (int) (this.size * UNIT_SIZE);
            codeHeight = (int) (this.size * UNIT_SIZE);

            // convert it to bitmap
            BitMatrix bitMatrix = multiFormatWriter.encode(this.content, BarcodeFormat.QR_CODE, codeWidth, codeHeight, hintMap);
            bitmap = this.createBitmap(bitMatrix, true);

        } catch (WriterException | IllegalArgumentException e) {
            // Encoding errors are only logged and leave bitmap null, which Label.getPreview skips.
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    String getCommand() {
        // Content is quote-escaped before being wrapped in double quotes, and the line ends with a
        // newline so the next fragment starts on its own line.
        return "QRCODE " + this.x + "," + this.y + ",H," + this.size + ",A,0,\"" + escapeQuotes(this.content) + "\"\n";
    }
}
