/*
 * Collects drawn items (text, bitmaps, rectangles, barcodes, QR codes, raw commands) into one
 * Label and prints it over Bluetooth, Ethernet or USB. One of the set…Connection methods must be
 * called first, and the label size must be set. printLabel then builds a connection for the chosen
 * channel and runs it on the AsyncTask thread pool. The connection reports back through
 * onLabelPrintFinish, which closes the channel unless keepAlive is set, marks the manager idle,
 * clears the label and forwards the result to the app's listener. isIdle allows one print at a
 * time, and sockets kept in fields let later prints reuse an open channel.
 */
package hk.alvanor.printer;

import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both callbacks so that a BluetoothConnection can hand back the socket it opened and
 * any connection can report its result here before the app's listener sees it.
 */
public class UcomLabelManager implements BluetoothConnection.BluetoothSocketInterface, LabelPrintListener {

    private static final String TAG = "UcomLabelManager";

    public static final String ACTION_USB_PERMISSION = "hk.alvanor.printer.usb";
    public static final int DEFAULT_FONT_SEPARATION = 4;

    private BaseConnection connection;
    private Context context;
    private Label label;
    private UsbManager usbManager;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private UsbDevice usbDevice;
    private Socket ethSocket;
    private BluetoothSocket btSocket;
    private LabelPrintListener listener;

    private PrinterModel printerModel = PrinterModel.PUM320;
    private ConnectionType connectionType = ConnectionType.BLUETOOTH;
    private String printerAddress;
    private int printerPort;

    /**
     * False from the moment printLabel starts a job until onLabelPrintFinish runs. printLabel
     * ignores calls while it is false, and closeConnection uses it to decide whether a close
     * failure is reported.
     */
    private boolean isIdle = true;
    private boolean keepAlive;
    /**
     * Set by any of the three set…Connection methods and never cleared. Without it printLabel
     * reports RESULT_FAIL_PRINTER_NOT_CONFIGURED.
     */
    private boolean isConfigured;

    public enum Font {
        MONOSPACE_8x12("1", 12),
        MONOSPACE_12x20("2", 20),
        MONOSPACE_16x24("3", 24),
        MONOSPACE_24x32("4", 32),
        MONOSPACE_32x48("5", 48),
        MONOSPACE_14x19_OCR_B("6", 19),
        MONOSPACE_14x25_OCR_A("7", 25),
        MONOSPACE_21x27_OCR_B("8", 27),
        BIG5_24x24("TST24.BF2", 24),
        GB_24x24("TSS24.BF2", 24),
        KOREAN_24x24("K", 24);

        public String key;
        public int height;

        Font(String key, int height) {
            this.key = key;
            this.height = height;
        }
    }

    public enum GraphicMode {
        NONE,
        ERROR_DIFFUSION,
        DITHERING,
        RYLANDERS,
        CIRCLES
    }

    public enum BarcodeType {
        CODE_39,
        CODE_93,
        CODE_128,
        EAN_8,
        EAN_13,
        INTERLEAVED_2_OF_5,
        UPC_A,
        UPC_E
    }

    public enum PrinterModel {
        PUM320
    }

    public enum ConnectionType {
        ETHERNET,
        BLUETOOTH,
        USB
    }

    public UcomLabelManager(Context context) {
        this.context = context;
        label = new Label();
    }

    public UcomLabelManager(Context context, LabelPrintListener listener) {
        this(context);
        setLabelPrintListener(listener);
    }

    @Override
    public void onBluetoothSocketReceived(BluetoothSocket btSocket) {
        // Kept so that the next Bluetooth print reuses this socket while it is still connected,
        // instead of opening a new one by address.
        this.btSocket = btSocket;
    }

    @Override
    public void onLabelPrintFinish(int result) {
        // Closing happens while isIdle is still false, so a failed close does not add a second
        // callback before the real result below.
        if (!keepAlive) {
            closeConnection();
        }

        isIdle = true;
        // The label is cleared on every result, failures included, so the caller must draw the
        // items again before retrying.
        clearLabel();

        sendLabelPrintFinishResult(result);
    }

    private void sendLabelPrintFinishResult(int result) {
        if (listener != null) {
            listener.onLabelPrintFinish(result);
        }
    }

    public void setPrinterModel(PrinterModel printerModel) {
        // A null model is ignored and the current one is kept.
        if (printerModel != null) {
            this.printerModel = printerModel;
        }
    }

    public PrinterModel getPrinterModel() {
        return printerModel;
    }

    public void requestUsbPermission() {
        // usbDevice is only filled by a USB print attempt, so this does nothing until printLabel
        // has run once, typically after a RESULT_FAIL_USB_PERMISSION_NOT_GRANTED. The answer comes
        // back as a broadcast with ACTION_USB_PERMISSION.
        if (usbDevice != null) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            getUsbManager().requestPermission(usbDevice, permissionIntent);
        }
    }

    /**
     * Keep the connection alive
     *
     * @param keepAlive True if connection is kept alive, false if disconnected after each command
     */
    public void keepConnectionAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setBluetoothConnection(String btAddress) {
        connectionType = ConnectionType.BLUETOOTH;
        printerAddress = btAddress;
        isConfigured = true;
    }

    /**
     * Only this setter changes printerPort. The other setters leave it as it was, and only the
     * Ethernet path reads it.
     */
    public void setEthernetConnection(String ethAddress, int ethPort) {
        connectionType = ConnectionType.ETHERNET;
        printerAddress = ethAddress;
        printerPort = ethPort;
        isConfigured = true;
    }

    public void setUsbConnection(String usbDeviceAddress) {
        connectionType = ConnectionType.USB;
        // The address must be a device name as returned by getUsbDeviceList, because printLabel
        // looks it up as a key of UsbManager.getDeviceList.
        printerAddress = usbDeviceAddress;
        isConfigured = true;
    }

    private UsbManager getUsbManager() {
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    /**
     * Close the current connection (Ethernet, Bluetooth or USB)
     */
    public void closeConnection() {
        // At most one channel is closed per call, checked in the order Ethernet, Bluetooth, USB.
        // The USB interface is released before the connection is closed.
        try {
            if (ethSocket != null) {
                ethSocket.close();
                ethSocket = null;
            } else if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            } else if (usbDeviceConnection != null && usbInterface != null) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                usbDeviceConnection = null;
            }
        } catch (Exception e) {
            // While a print runs or finishes, its own result is the one callback.
            if (isIdle) {
                // An idle manager reports any close failure to the listener with this USB result
                // code, whatever the channel.
                sendLabelPrintFinishResult(LabelResult.RESULT_FAIL_PRINTER_NOT_FOUND_USB);
            }
        }
    }

    public void setLabelPrintListener(LabelPrintListener listener) {
        this.listener = listener;
    }

    public void setLabelSize(int width, int height) {
        label.setSize(width, height);
    }

    public int getLabelWidthPx() {
        return label.getWidthPx();
    }

    public int getLabelHeightPx() {
        return label.getHeightPx();
    }

    public void clearLabel() {
        label.clear();
    }

    public void resetLabel() {
        label.reset();
    }

    private void addItem(BaseLabelItem item) {
        label.addItem(item);
    }

    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        drawBitmap(x, y, width, height, bitmap, GraphicMode.NONE);
    }

    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap, ConversionListener listener) {
        drawBitmap(x, y, width, height, bitmap, GraphicMode.NONE, listener);
    }

    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap, GraphicMode mode) {
        // Passing a null ConversionListener means no conversion progress is reported for this
        // image.
        addItem(new ImageItem(x, y, width, height, bitmap, mode, null));
    }

    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap, GraphicMode mode, ConversionListener listener) {
        addItem(new ImageItem(x, y, width, height, bitmap, mode, listener));
    }

    public void drawText(int x, int y, String text) {
        // Rotation 0 with no font falls through to the font-less overload below.
        drawText(x, y, text, 0);
    }

    public void drawText(int x, int y, String text, Font font) {
        drawText(x, y, text, font, 0);
    }

    public void drawText(int x, int y, String text, Font font, int rotation) {
        // Width and height of 1 are passed as the font multipliers, so the text is printed at the
        // font's own size.
        drawText(x, y, text, font, rotation, 1, 1);
    }

    public void drawText(int x, int y, String text, Font font, int rotation, int width, int height) {
        // The rotation is snapped to a multiple of 90 before it is stored, and width and height
        // are set on the item as font multipliers.
        TextItem item = new TextItem(x, y, text, getRotation(rotation), font);
        item.setFontWidth(width);
        item.setFontHeight(height);
        addItem(item);
    }

    public void drawText(int x, int y, String text, int rotation) {
        addItem(new TextItem(x, y, text, getRotation(rotation)));
    }

    public void drawText(int x, int y, String text, int rotation, int width, int height) {
        TextItem item = new TextItem(x, y, text, getRotation(rotation));
        item.setFontWidth(width);
        item.setFontHeight(height);
        addItem(item);
    }

    public void drawRect(int x, int y, int width, int height) {
        addItem(new RectItem(x, y, width, height));
    }

    public void drawBarcode(int x, int y, String text, int height, BarcodeType barcodeType, boolean showText) {
        addItem(new BarcodeItem(x, y, text, height, barcodeType, showText));
    }

    public void drawQRCode(int x, int y, String text, int size) {
        // The size is clamped to the range 1 to 10, for example 0 becomes 1 and 15 becomes 10.
        if (size < 1) {
            size = 1;
        } else if (size > 10) {
            size = 10;
        }
        addItem(new QRCodeItem(x, y, text, size));
    }

    public void addCustomCommand(String command) {
        // A raw command is stored as a label item like any drawn element, so clearLabel also
        // removes it.
        addItem(new CustomStringItem(command));
    }

    public void addCustomCommand(byte[] command) {
        addItem(new CustomByteItem(command));
    }

    public Bitmap getLabelPreview() {
        return label.getPreview(context);
    }

    public void showLabelItemBoundaries(boolean showBoundaries) {
        label.showBoundaries(showBoundaries);
    }

    public void printLabel() {
        printLabel(1);
    }

    public void printLabel(int qty) {
        // Checked in this order: label size first, then configuration. A call made while a job is
        // running falls through every branch and returns with no callback at all.
        if (!label.isDimensionSet()) {
            sendLabelPrintFinishResult(LabelResult.RESULT_FAIL_LABEL_SIZE_NOT_DECLARED);
        } else if (!isConfigured) {
            sendLabelPrintFinishResult(LabelResult.RESULT_FAIL_PRINTER_NOT_CONFIGURED);
        } else if (isIdle) {
            isIdle = false;
            // The quantity is carried on the label object handed to the connection.
            label.qty = qty;

            switch (connectionType) {
                case ETHERNET:
                    // With keepAlive the Ethernet socket survives closeConnection, so it is reused
                    // here. One whose connect failed cannot connect again, so it is replaced.
                    if (ethSocket == null || !ethSocket.isConnected()) {
                        ethSocket = new Socket();
                    }
                    connection = new EthernetConnection(ethSocket, printerAddress, printerPort);
                    break;

                case USB:
                    // The configured address is used as the key of the system's device map, and a
                    // missing key yields null.
                    HashMap<String, UsbDevice> deviceList = getUsbManager().getDeviceList();
                    usbDevice = deviceList.get(printerAddress);
                    // The device needs at least one interface. Interface 0 is the one claimed,
                    // with force set to true.
                    if (usbDevice != null && usbDevice.getInterfaceCount() > 0) {
                        if (!getUsbManager().hasPermission(usbDevice)) {
                            // Going through onLabelPrintFinish rather than only notifying the
                            // listener resets isIdle, so later prints are not blocked forever.
                            onLabelPrintFinish(LabelResult.RESULT_FAIL_USB_PERMISSION_NOT_GRANTED);
                            return;
                        }
                        // With keepAlive the connection survives closeConnection, so it is reused.
                        if (usbDeviceConnection == null) {
                            usbDeviceConnection = getUsbManager().openDevice(usbDevice);
                            usbInterface = usbDevice.getInterface(0);
                            usbDeviceConnection.claimInterface(usbInterface, true);
                        }
                        connection = new UsbConnection(usbDeviceConnection, usbInterface);
                    } else {
                        onLabelPrintFinish(LabelResult.RESULT_FAIL_PRINTER_NOT_FOUND_USB);
                        return;
                    }
                    break;

                default:
                    // A socket that is no longer connected is dropped in favour of a fresh
                    // connection by address. Setting btSocketInterface makes the new socket come
                    // back through onBluetoothSocketReceived.
                    if (btSocket != null && btSocket.isConnected()) {
                        connection = new BluetoothConnection(btSocket);
                    } else {
                        connection = new BluetoothConnection(printerAddress);
                    }
                    ((BluetoothConnection) connection).btSocketInterface = this;
                    break;
            }

            // Routing the result to this class first lets onLabelPrintFinish handle closing and
            // idle state. THREAD_POOL_EXECUTOR lets the job run in parallel instead of queueing
            // behind other AsyncTasks on the default serial executor.
            connection.listener = this;
            connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, label);
        }
    }

    public void cancelConversion() {
        // Has no effect before the first print, because connection is only assigned in printLabel.
        if (connection != null) {
            connection.cancelConversion();
        }
    }

    public List<String> getUsbDeviceList() {
        List<String> deviceList = new ArrayList<>();
        HashMap<String, UsbDevice> list = getUsbManager().getDeviceList();
        for (UsbDevice device : list.values()) {
            // Devices without interfaces are left out, matching the check printLabel makes before
            // it opens a device.
            if (device.getInterfaceCount() != 0) {
                deviceList.add(device.getDeviceName());
            }
        }
        return deviceList;
    }

    /**
     * Get rotation multiple of 90
     *
     * @param degree Rounding 0-360 or higher
     */
    private int getRotation(int degree) {
        // The angle is rounded to the nearest quarter turn and wrapped. For example, 100 gives
        // 1.11, which rounds to 1, so 90. 135 gives 1.5, which rounds to 2, so 180. 450 gives 5,
        // and 5 % 4 is 1, so 90. Java's % keeps the sign, so -90 stays -90.
        return Math.round(degree / 90f) % 4 * 90;
    }

}
