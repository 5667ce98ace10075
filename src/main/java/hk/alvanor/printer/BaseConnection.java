/*
 * Base for a print job run as an AsyncTask. Subclasses supply write, writeln and readStatus and
 * call executeCommand from doInBackground. executeCommand checks the printer status and sends a
 * CLS, DIRECTION and SIZE header, then each label item's command, then PRINT, and reads the status
 * again. The field status carries the outcome from the background thread to onPostExecute, which
 * passes it to the listener.
 */
package hk.alvanor.printer;

import android.os.AsyncTask;

import java.io.IOException;

abstract class BaseConnection extends AsyncTask<Label, Void, Boolean> {

    static final String TAG = "BaseConnection";

    /**
     * Starts as the connection-timeout code, so a job that never sets it reports that code.
     */
    int status = LabelPrintListener.LabelResult.RESULT_FAIL_CONNECTION_TIMEOUT;

    LabelPrintListener listener;

    private boolean cancelConversion;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (listener != null)
            listener.onLabelPrintFinish(status);
    }

    abstract void write(byte[] buffer) throws IOException;

    abstract void writeln(byte[] data) throws IOException;

    private void init(int width, int height) throws IOException {
        write("CLS");
        write("DIRECTION 0");
        write("SIZE " + width + " mm," + height + " mm");
    }

    private void print(int qty) throws IOException {
        write("PRINT 1," + qty);
    }

    abstract int readStatus() throws IOException, InterruptedException;

    private void write(String command) throws IOException {
        write(command, "GBK");
    }

    private void write(String command, String charset) throws IOException {
        writeln(command.getBytes(charset));
    }

    void cancelConversion() {
        cancelConversion = true;
    }

    /**
     * Only params[0] is printed. If the first status read shows an error bit, nothing is sent and
     * status keeps that raw value. success becomes true once PRINT is sent, whatever the second
     * status read returns.
     */
    boolean executeCommand(Label... params) {
        boolean success = false;
        Label label = params[0];
        try {
            status = readStatus();
            if (!errorDetected(status)) {
                init(label.width, label.height);
                for (BaseLabelItem item: label.getItems()) {
                    if (item instanceof ImageItem) {
                        ImageItem imageItem = (ImageItem) item;
                        if (!imageItem.isCancelled()) {
                            // Polls every 100 ms until the image's conversion finishes or is
                            // cancelled. Once cancelConversion has been called, the next poll
                            // cancels the image.
                            while (!imageItem.isConversionFinished()) {
                                if (cancelConversion)
                                    imageItem.cancelConversion();
                                if (imageItem.isCancelled())
                                    break;
                                else
                                    Thread.sleep(100);
                            }
                            // The GBK header goes out through write, then the raw bitmap bytes
                            // through writeln. An image cancelled while polled is left out.
                            if (!imageItem.isCancelled()) {
                                byte[] imgCmd = imageItem.getCommand().getBytes("GBK");
                                write(imgCmd);
                                writeln(imageItem.getBitmapData());
                            }
                        }
                    } else if (item instanceof CustomByteItem) {
                        writeln(((CustomByteItem) item).getCommandData());
                    } else {
                        write(item.getCommand());
                    }
                }
                print(label.qty);

                Thread.sleep(500);
                status = readStatus();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = LabelPrintListener.LabelResult.RESULT_FAIL_CONNECTION_LOST;
        }
        return success;
    }

    /**
     * For an error status, bits 0x10 and 0x20 are cleared and 0x10 is added, and 0x15 is then
     * turned into 0x11. For example, 0x25 gives 0x05 + 0x10 = 0x15, which becomes 0x11, and 0x04
     * gives 0x14. 0x02 has no error bit and stays 0x02.
     */
    int wrapStatus(int status) {
        if (errorDetected(status)) {
            status &= 0xCF;
            status += 0x10;
        }
        switch (status) {
            case 0x15:
                status = 0x11;
                break;
        }
        return status;
    }

    private boolean errorDetected(int status) {
        return (status & 0x01) > 0 || (status & 0x04) > 0;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so byte -1 gives "FF".
     */
    String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
