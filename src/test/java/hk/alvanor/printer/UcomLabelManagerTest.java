/*
 * Tests UcomLabelManager and its connections directly, without an activity. The manager reports
 * each job's result code to results::add. The print helper points the manager at a LabelPrinter
 * listening on a local port, prints, waits for the code and returns it, while the shared
 * PrinterLog gathers what the printer received. Further tests check the preview, bitmap conversion
 * and its cancellation, the result codes with their messages, the USB status read and Bluetooth
 * reconnection.
 */
package hk.alvanor.printer;

import static hk.alvanor.printer.PrinterLog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.AsyncTask;

import labelprinter.LabelPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextBoundsShadowPaint.class, FrameRecordingShadowCanvas.class})
public class UcomLabelManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> results = new ArrayList<>();
    // Each finished or refused print adds one result code to results.
    private final UcomLabelManager manager = new UcomLabelManager(context, results::add);
    private final PrinterLog log = new PrinterLog();

    private int print(int port, int copies) throws Exception {
        // Cleared first, so that results.get(0) is the code of this print rather than of an
        // earlier one.
        results.clear();
        manager.setEthernetConnection("127.0.0.1", port);
        manager.printLabel(copies);
        // waitFor keeps the main looper turning until the manager delivers the code.
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private int printer(int status) throws Exception {
        // Each call starts another printer on a free port that reports the given status; all of
        // them write to the same log.
        return new LabelPrinter(status, log.stream).listen(0);
    }

    @Test
    public void labelItemsReachThePrinterAsCommands() throws Exception {
        int port = printer(LabelPrinter.IDLE);
        manager.setLabelSize(50, 30);
        // The angle 450 comes out as 90. The text is split at its newline into two TEXT lines, the
        // second 28 dots lower (20 to 48), and each double quote becomes \["].
        manager.drawText(10, 20, "A \"B\"\nC", UcomLabelManager.Font.MONOSPACE_16x24, 450, 2, 0);
        // Here the angle 200 comes out as 180.
        manager.drawText(5, 5, "Z", 200, 15, 1);
        manager.drawRect(1, 2, 3, 4);
        // Indexed by ordinal, in the order the barcode lines below come out: 39, 93, 128, EAN8,
        // EAN13, 25, UPCA, UPCE.
        String[] contents = {"AB", "AB", "AB\nZZ", "123", "12345678901234", "1234", "12345678901", "1234567"};
        for (UcomLabelManager.BarcodeType type : UcomLabelManager.BarcodeType.values()) {
            // Only CODE_39 passes true, and only it is followed by a TEXT line of its content, at
            // y 54 under the 50-dot bar.
            manager.drawBarcode(0, 0, contents[type.ordinal()], 50, type, type == UcomLabelManager.BarcodeType.CODE_39);
        }
        // Sizes 0 and 15 come out as 1 and 10 in the QRCODE lines, and quotes inside the content
        // are escaped as in text.
        manager.drawQRCode(0, 0, "q", 0);
        manager.drawQRCode(0, 0, "q", 15);
        manager.drawQRCode(0, 0, "\"q\"", 1);
        manager.addCustomCommand("SOUND 1,100");
        // A byte command appears in the log the same way as the string command before it.
        manager.addCustomCommand("BEEP".getBytes());

        assertEquals(LabelPrintListener.LabelResult.RESULT_SUCCESS, print(port, 2));
        // The expected output also shows the contents being shaped: "AB\nZZ" is cut to "AB",
        // EAN8's "123" is padded with zeroes to 7 digits, EAN13's 14 digits are cut to 12, and the
        // 11-digit UPCA and 7-digit UPCE contents pass unchanged.
        assertEquals(List.of("CLS", "DIRECTION 0", "SIZE 50 mm,30 mm",
                "TEXT 10,20,\"3\",90,2,1,\"A\b\\[\"]B\\[\"]\"",
                "TEXT 10,48,\"3\",90,2,1,\"C\"",
                "TEXT 5,5,\"TSS24.BF2\",180,10,1,\"Z\"",
                "BAR 1,2,3,4",
                "BARCODE 0,0,\"39\",50,0,0,2,4,\"AB\"",
                "TEXT 0,54,\"2\",0,1,1,\"AB\"",
                "BARCODE 0,0,\"93\",50,0,0,2,4,\"AB\"",
                "BARCODE 0,0,\"128\",50,0,0,2,4,\"AB\"",
                "BARCODE 0,0,\"EAN8\",50,0,0,2,4,\"1230000\"",
                "BARCODE 0,0,\"EAN13\",50,0,0,2,4,\"123456789012\"",
                "BARCODE 0,0,\"25\",50,0,0,2,4,\"1234\"",
                "BARCODE 0,0,\"UPCA\",50,0,0,2,4,\"12345678901\"",
                "BARCODE 0,0,\"UPCE\",50,0,0,2,4,\"1234567\"",
                "QRCODE 0,0,H,1,A,0,\"q\"",
                "QRCODE 0,0,H,10,A,0,\"q\"",
                "QRCODE 0,0,H,1,A,0,\"\\[\"]q\\[\"]\"",
                "SOUND 1,100",
                "BEEP",
                "PRINT 1,2"), log.lines());
    }

    @Test
    public void clearLabelKeepsTheSizeAndResetLabelDropsIt() throws Exception {
        int port = printer(LabelPrinter.IDLE);
        manager.setLabelSize(50, 30);
        manager.drawRect(1, 2, 3, 4);
        // The rectangle is dropped but the size stays, so the job holds only the header and PRINT.
        manager.clearLabel();
        print(port, 1);
        assertEquals(List.of("CLS", "DIRECTION 0", "SIZE 50 mm,30 mm", "PRINT 1,1"), log.lines());

        // After a reset there is no size, so there is no preview and the print fails with the
        // label-size result.
        manager.resetLabel();
        assertNull(manager.getLabelPreview());
        assertEquals(LabelPrintListener.LabelResult.RESULT_FAIL_LABEL_SIZE_NOT_DECLARED, print(port, 1));
    }

    @Test
    public void previewDrawsEachItemAndItsBoundary() {
        manager.setLabelSize(10, 5);
        manager.drawQRCode(0, 0, "q", 1);
        manager.drawRect(0, 30, 4, 2);
        manager.showLabelItemBoundaries(true);
        FrameRecordingShadowCanvas.frames.clear();

        Bitmap preview = manager.getLabelPreview();

        // 10 by 5 mm at 8 dots a millimetre is 80 by 40, plus 5, giving 85 by 45.
        assertEquals(85, preview.getWidth());
        assertEquals(45, preview.getHeight());
        // A 25-dot QR code of 21 modules starts 2 dots in; the preview draws items 10 dots right.
        assertEquals(Color.BLACK, preview.getPixel(12, 2));
        // 0 is transparent: the QR bitmap leaves its unset cells clear.
        assertEquals(0, preview.getPixel(11, 1));
        // Frames move 10 dots right but keep their y: the QR code's 0..25 becomes 10..35, and the
        // 4 by 2 rectangle at (0,30) becomes (10,30,14,32).
        assertEquals(List.of(new RectF(10, 0, 35, 25), new RectF(10, 30, 14, 32)), FrameRecordingShadowCanvas.frames);

        // Items with empty content still preview.
        manager.drawText(0, 0, "");
        manager.drawBarcode(0, 0, "", 20, UcomLabelManager.BarcodeType.CODE_128, true);
        manager.drawQRCode(0, 0, "", 1);
        assertEquals(85, manager.getLabelPreview().getWidth());
    }

    /**
     * Records what a bitmap conversion reports.
     */
    private static class Conversions implements ConversionListener {
        final List<Integer> progress = new ArrayList<>();
        Bitmap finished;
        /**
         * volatile, so the sleep loop in the cancel test sees the flag when another thread sets
         * it.
         */
        volatile boolean cancelled;

        @Override
        public void onProgressUpdate(int percentage) {
            progress.add(percentage);
        }

        @Override
        public void onConversionFinish(Bitmap bitmap) {
            finished = bitmap;
        }

        @Override
        public void onConversionCancel() {
            cancelled = true;
        }
    }

    private static Bitmap bitmap(int width, int height, int... pixels) {
        // pixels are row after row and must hold width × height values.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Test
    public void eachGraphicModeConvertsInTheBackgroundAndReportsIt() throws Exception {
        int[] gray = new int[16 * 8];
        // Mid-grey, so that every mode that converts to black and white must give both colours.
        Arrays.fill(gray, 0xFF808080);
        manager.setLabelSize(10, 5);
        FrameRecordingShadowCanvas.arcs.clear();
        for (UcomLabelManager.GraphicMode mode : UcomLabelManager.GraphicMode.values()) {
            Conversions conversions = new Conversions();
            // One Conversions per mode, so each mode's progress and result are checked on their
            // own.
            manager.drawBitmap(0, 0, 16, 8, bitmap(16, 8, gray), mode, conversions);
            waitFor(() -> conversions.finished != null);
            // NONE only filters, reporting no progress.
            assertEquals(mode.toString(), mode == UcomLabelManager.GraphicMode.NONE, conversions.progress.isEmpty());
            // NONE and CIRCLES work by drawing, which Robolectric's legacy graphics do not rasterise.
            if (mode != UcomLabelManager.GraphicMode.NONE && mode != UcomLabelManager.GraphicMode.CIRCLES) {
                Set<Integer> colours = new HashSet<>();
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 16; x++) {
                        colours.add(conversions.finished.getPixel(x, y));
                    }
                }
                assertEquals(mode.toString(), Set.of(Color.BLACK, Color.WHITE), colours);
            }
        }
        // Each dot is centred in its 6-dot cell: the first cell's, 3 dots across, starts 1 dot in.
        assertEquals(new RectF(1, 1, 4, 4), FrameRecordingShadowCanvas.arcs.get(0));
    }

    @Test
    public void bitmapDataPacksEightPixelsAByteWithWhiteSet() throws Exception {
        int port = printer(LabelPrinter.IDLE);
        int w = Color.WHITE, b = Color.BLACK;
        // Row one is white, eight black, white; row two is ten black.
        Bitmap image = bitmap(10, 2, w, b, b, b, b, b, b, b, b, w, b, b, b, b, b, b, b, b, b, b);
        ImageItem item = new ImageItem(3, 4, 10, 2, image, UcomLabelManager.GraphicMode.ERROR_DIFFUSION, null);
        waitFor(item::isConversionFinished);
        // The last byte of each row has its six unused bits set.
        assertEquals(Arrays.toString(new byte[]{(byte) 0x80, 0x7F, 0x00, 0x3F}),
                Arrays.toString(item.getBitmapData()));

        manager.setLabelSize(10, 5);
        manager.drawBitmap(3, 4, 10, 2, image, UcomLabelManager.GraphicMode.ERROR_DIFFUSION);
        print(port, 1);
        assertEquals("BITMAP 3,4,2,2,0, [4 bytes]", log.lines().get(3));
    }

    @Test
    public void cancelConversionWithholdsTheImage() throws Exception {
        int port = printer(LabelPrinter.IDLE);
        Conversions conversions = new Conversions();
        manager.setLabelSize(10, 5);
        // The conversion only finishes on the main looper, which does not turn until the print waits.
        manager.drawBitmap(0, 0, 8, 8, bitmap(8, 8, new int[64]), UcomLabelManager.GraphicMode.DITHERING, conversions);
        manager.setEthernetConnection("127.0.0.1", port);
        manager.printLabel(1);
        // Waits up to about 10 s for the job to reach its size line, so that the cancel comes
        // while the print is waiting for the image.
        for (int i = 0; i < 1000 && !log.lines().contains("SIZE 10 mm,5 mm"); i++) {
            Thread.sleep(10);
        }
        manager.cancelConversion();
        // The print's next poll, within 100 ms, passes the cancel on to the image.
        for (int i = 0; i < 1000 && !conversions.cancelled; i++) {
            Thread.sleep(10);
        }
        waitFor(() -> !results.isEmpty());

        assertEquals(LabelPrintListener.LabelResult.RESULT_SUCCESS, (int) results.get(0));
        // The image is left out, yet the job still prints its header and PRINT and reports
        // success.
        assertEquals(List.of("CLS", "DIRECTION 0", "SIZE 10 mm,5 mm", "PRINT 1,1"), log.lines());
        assertTrue(conversions.cancelled);
        assertNull(conversions.finished);
    }

    private void assertResult(int expected, int result, int message) {
        assertEquals(expected, result);
        // Checks both the code and the message getMessage gives for it.
        assertEquals(context.getString(message), LabelPrintListener.LabelResult.getMessage(context, result));
    }

    @Test
    public void printResultsAndTheirMessages() throws Exception {
        // With no size set, the no-argument print is refused with 260.
        manager.printLabel();
        assertResult(260, results.get(0), R.string.connection_fail_label_size);
        manager.setLabelSize(10, 5);
        // With a size but no connection configured, the code is 264.
        manager.printLabel();
        assertResult(264, results.get(1), R.string.connection_fail_not_configured);

        // A fault reported before the job stops it: nothing is printed.
        assertResult(17, print(printer(LabelPrinter.COVER_OPEN), 1), R.string.connection_fail_cover_opened);
        assertResult(20, print(printer(LabelPrinter.OUT_OF_PAPER), 1), R.string.connection_fail_no_paper);
        assertEquals(List.of(), log.lines());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Backlog 1 lets the system accept the connection although accept is never called, so the
        // status query goes unanswered.
        try (ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            // The connection is taken by the system but nobody answers the status query.
            assertResult(256, print(silent.getLocalPort(), 1), R.string.connection_successful_no_result);
        }
        int closed;
        // The socket closes as the block ends, leaving a port where nothing listens; connecting to
        // it gives 258.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            closed = socket.getLocalPort();
        }
        manager.keepConnectionAlive(true);
        assertResult(258, print(closed, 1), R.string.connection_fail_timeout);
        // Kept alive, a connection that failed is made anew for the next print.
        assertEquals(LabelPrintListener.LabelResult.RESULT_SUCCESS, print(printer(LabelPrinter.IDLE), 1));
    }

    @Test
    public void usbStatusQueryTakesAnIdlePrintersZero() throws Exception {
        // Answers each one-byte read as an idle printer does, with status 0x00.
        UsbDeviceConnection idlePrinter = new UsbDeviceConnection(null) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                if (length == 1) {
                    buffer[0] = LabelPrinter.IDLE;
                }
                return length;
            }
        };
        // No endpoints are passed, and the overridden bulkTransfer ignores them.
        assertEquals(LabelPrinter.IDLE, new UsbConnection(idlePrinter, null).readStatus());
    }

    @Test
    public void bluetoothConnectsAgainWhenItsSocketHasDropped() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Robolectric's socket lacks the device that Android's holds.
        ReflectionHelpers.setField(socket, "mDevice", device);
        new LabelPrinter(LabelPrinter.IDLE, log.stream).start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        Label label = new Label();
        label.setSize(10, 5);
        // The socket is not connected, so the connection makes one anew from its device's address.
        BluetoothConnection connection = new BluetoothConnection(socket);
        connection.listener = results::add;
        // Runs the connection's task on the thread pool with the label to print, as the manager
        // would.
        connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, label);
        waitFor(() -> !results.isEmpty());
        assertEquals(LabelPrintListener.LabelResult.RESULT_SUCCESS, (int) results.get(0));
        // Index 3 follows the header lines, so PRINT 1,1 comes straight after them for this empty
        // label.
        assertEquals("PRINT 1,1", log.lines().get(3));
    }
}
