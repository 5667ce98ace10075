/*
 * Describes one barcode on a label and renders it two ways: getItemPreview draws it into a Bitmap
 * with ZXing, and getCommand writes the printer's BARCODE command line, plus a TEXT line when
 * notation is on. The constructor settles everything both need. It maps barcodeType to a ZXing
 * format and a preview width, keeps only the first line of content, and holds EAN_8 and EAN_13
 * text at 7 or 12 characters. getBarcodeType turns the same enum into the printer's type token, so
 * the preview and the printed code follow one choice.
 */
package hk.alvanor.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

class BarcodeItem extends BaseLabelItem {

    private BarcodeFormat barcodeFormat;
    private UcomLabelManager.BarcodeType barcodeType;
    private String content;
    private boolean notation;

    BarcodeItem(int x, int y, String content, int height, UcomLabelManager.BarcodeType barcodeType, boolean notation) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.barcodeType = barcodeType;

        // Width is computed from the whole content, before the newline split below, so text after
        // a newline still widens the preview. For example, CODE_39 with "ABC" gives (int)(25.67*5)
        // = 128, and INTERLEAVED_2_OF_5 with "12345" gives 5/2*28+16 = 72 because the division
        // truncates. The default branch covers CODE_128 and any unlisted type, and an empty string
        // still gets width 27 through max(length, 1).
        switch (barcodeType) {
            case CODE_39:
                this.barcodeFormat = BarcodeFormat.CODE_39;
                this.width = (int) (25.67 * (content.length() + 2));
                break;
            case CODE_93:
                this.barcodeFormat = BarcodeFormat.CODE_93;
                this.width = (int) (18.4 * (content.length() + 4)) ;
                break;
            case EAN_8:
                this.barcodeFormat = BarcodeFormat.EAN_8;
                this.width = 136;
                break;
            case EAN_13:
                this.barcodeFormat = BarcodeFormat.EAN_13;
                this.width = 192;
                break;
            case INTERLEAVED_2_OF_5:
                this.barcodeFormat = BarcodeFormat.ITF;
                this.width = (content.length() / 2 * 28) + 16;
                break;
            case UPC_A:
                this.barcodeFormat = BarcodeFormat.UPC_A;
                this.width = 192;
                break;
            case UPC_E:
                this.barcodeFormat = BarcodeFormat.UPC_E;
                this.width = 104;
                break;
            default:
                this.barcodeFormat = BarcodeFormat.CODE_128;
                this.width = (int) (27.14 * Math.max(content.length(), 1));
                break;
        }

        // Only the text before the first newline is encoded and printed.
        this.content = content.split("\\n")[0];
        // EAN_8 input longer than 7 characters is cut, so "123456789" becomes "1234567", and
        // EAN_13 input longer than 12 is cut the same way. Shorter input goes through appendZeroes
        // with the target length, and other types keep their text as it is.
        switch (this.barcodeType) {
            case EAN_8:
                if (this.content.length() > 7) {
                    this.content = this.content.substring(0, 7);
                } else {
                    this.content = appendZeroes(this.content, 7);
                }
                break;
            case EAN_13:
                if (this.content.length() > 12) {
                    this.content = this.content.substring(0, 12);
                } else {
                    this.content = appendZeroes(this.content, 12);
                }
                break;
        }
        this.notation = notation;
    }

    @Override
    Bitmap getItemPreview(Context context) {

        Bitmap previewBitmap;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Inconsolata-Regular.ttf"));
        paint.setTextSize(UcomLabelManager.Font.MONOSPACE_12x20.height);

        try {
            // encode scales the code to the constructor's width and height. If the format rejects
            // the content, the catch builds a blank bitmap of that size with the error string
            // drawn on it, so a failed encode still yields a preview.
            BitMatrix bitMatrix = multiFormatWriter.encode(content, barcodeFormat, width, height);
            previewBitmap = createBitmap(bitMatrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(previewBitmap);
            canvas.drawText(context.getString(R.string.error_rendering_barcode), 0, UcomLabelManager.Font.MONOSPACE_12x20.height, paint);
        }

        // With notation on, the bitmap grows by the MONOSPACE_12x20 font height minus 4, and the
        // content is drawn with its baseline on the new bottom edge. A barcode of height H and a
        // font height h give H+h-4.
        if (notation) {
            Rect textBound = new Rect();
            paint.getTextBounds(content, 0, content.length(), textBound);

            int newHeight = previewBitmap.getHeight() + UcomLabelManager.Font.MONOSPACE_12x20.height - 4;
            Bitmap combinedBitmap = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combinedBitmap);
            canvas.drawBitmap(previewBitmap, 0, 0, paint);
            canvas.drawText(content, 0, newHeight, paint);
            previewBitmap = combinedBitmap;
        }

        return previewBitmap;
    }

    @Override
    String getCommand() {

        // The type token comes from getBarcodeType, so the printer gets the format chosen in the
        // constructor. content is placed between the quotes with each quote escaped.
        String quoted = escapeQuotes(content);
        String command = "BARCODE " + x + "," + y + ",\"" + getBarcodeType() + "\"," + height + ",0,0,2,4,\"" + quoted + "\"\n";

        // The human-readable line goes at the same x, 4 below the barcode's bottom edge (y +
        // height + 4), and uses the same escaped text.
        if (notation)
            command += "TEXT " + x + "," + (y + height + 4) + ",\"2\",0,1,1,\"" + quoted + "\"\n";

        return command;
    }

    /**
     * Like the constructor, every type not listed falls to the CODE_128 token "128".
     */
    private String getBarcodeType() {
        String barcodeTypeString;
        switch (barcodeType) {
            case CODE_39:
                barcodeTypeString = "39";
                break;
            case CODE_93:
                barcodeTypeString = "93";
                break;
            case EAN_8:
                barcodeTypeString = "EAN8";
                break;
            case EAN_13:
                barcodeTypeString = "EAN13";
                break;
            case INTERLEAVED_2_OF_5:
                barcodeTypeString = "25";
                break;
            case UPC_A:
                barcodeTypeString = "UPCA";
                break;
            case UPC_E:
                barcodeTypeString = "UPCE";
                break;
            default:
                barcodeTypeString = "128";
                break;
        }
        return barcodeTypeString;
    }
}
