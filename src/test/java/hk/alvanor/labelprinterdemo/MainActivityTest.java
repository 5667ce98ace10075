/*
 * Robolectric tests that drive MainActivity through its views and menu items, and then read what a
 * LabelPrinter wrote into a PrinterLog. For Ethernet the LabelPrinter listens on a local port. For
 * Bluetooth and USB it is started on the streams of Robolectric's socket or connection. Printing
 * is asynchronous, so each print is followed by waitFor, which keeps the main looper turning until
 * the progress dialog closes and a snackbar shows the result message. The two shadows supply text
 * bounds and record red frames, which the preview checks rely on.
 */
package hk.alvanor.labelprinterdemo;

import static hk.alvanor.printer.PrinterLog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.alvanor.printer.FrameRecordingShadowCanvas;
import hk.alvanor.printer.PrinterLog;
import hk.alvanor.printer.TextBoundsShadowPaint;
import labelprinter.LabelPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextBoundsShadowPaint.class, FrameRecordingShadowCanvas.class})
public class MainActivityTest {
    // The same address serves as the shadow Bluetooth device's address and as the address typed
    // into the form.
    private static final String MAC = "00:11:22:33:44:55";

    private final PrinterLog log = new PrinterLog();
    // Every test gets an idle printer. It receives data once the test calls listen for Ethernet,
    // or start with a Bluetooth socket's or USB connection's streams.
    private final LabelPrinter printer = new LabelPrinter(LabelPrinter.IDLE, log.stream);
    // Built but not created until start() runs; the keep-alive test also drives it through pause,
    // stop and destroy.
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    private void start() {
        // setup takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        activity = controller.setup().get();
    }

    private <T extends View> T view(int id) {
        // The caller picks the view type, as in this.<EditText>view(id); a wrong type fails with a
        // ClassCastException at the assignment.
        return activity.findViewById(id);
    }

    private Bitmap preview() {
        // Reads the bitmap set on the preview ImageView; this fails if the drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) this.<ImageView>view(R.id.content_main_label_preview).getDrawable()).getBitmap();
    }

    private String description() {
        // Robolectric's shadow bitmap keeps a text record of what was drawn into it, such as
        // "Bitmap (125 x 125) at (450,130)", so tests can check drawn items by their size and
        // position.
        return shadowOf(preview()).getDescription();
    }

    private boolean snackbarShows(int message) {
        // Searches the whole window from the decor view, since a snackbar is added outside the
        // activity's content layout.
        return shows(activity.getWindow().getDecorView(), activity.getString(message));
    }

    // Depth-first search that stops at the first view with the design library's snackbar_text id
    // whose text equals the given text; it returns false if no view matches.
    private static boolean shows(View view, String text) {
        if (view.getId() == android.support.design.R.id.snackbar_text && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the app set to print over Ethernet to the stand-in printer.
     */
    private void startOverEthernet() throws Exception {
        // Port 0 lets the system pick a free port, which listen returns so that it can be typed
        // into the form.
        int port = printer.listen(0);
        start();
        // The connection type is chosen before the address and port are typed; the connection-type
        // test shows that switching to USB empties the address field.
        this.<RadioGroup>view(R.id.content_main_connection_group).check(R.id.content_main_connection_ethernet);
        this.<EditText>view(R.id.content_main_connection_address).setText("127.0.0.1");
        this.<EditText>view(R.id.content_main_connection_port).setText(String.valueOf(port));
    }

    /**
     * Waits for the print's progress dialog to close and its result's message to show.
     */
    private void waitForResult(int message) throws Exception {
        // The latest dialog must be the print's progress dialog. Only once it closes does the test
        // look for the snackbar.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> snackbarShows(message));
    }

    // jobs is the running total of "PRINT 1,1" lines in the shared log, not the count for this
    // print. Successive calls therefore pass 1, 2 and 3.
    private void printAndWait(int jobs) throws Exception {
        view(R.id.fab).performClick();
        waitForResult(R.string.connection_successful);
        assertEquals(jobs, log.count("PRINT 1,1"));
    }

    @Test
    public void startShowsTheShippingLabel() throws Exception {
        start();
        assertNotNull(activity.getSupportActionBar());
        // 80 by 60 mm at 8 dots a millimetre, and a margin.
        assertEquals(645, preview().getWidth());
        // Likewise, 60 mm gives 480 dots, plus the same 5 for 485; the width above is 640 plus 5.
        assertEquals(485, preview().getHeight());
        // Waits until the preview's record shows a ColorMatrixColorFilter, and reads the items'
        // draws only after that.
        waitFor(() -> description().contains("ColorMatrixColorFilter"));
        // The QR code's command is placed at (440,130), and the preview draws items 10 dots right,
        // giving (450,130). The barcode's command at (100,290) likewise becomes (110,290).
        assertTrue(description().contains("Bitmap (125 x 125) at (450,130)"));
        assertTrue(description().contains("Bitmap (385 x 70) at (110,290)"));

        // The logo, drawn at (360,10), is error-diffused into black and white.
        Set<Integer> logo = new HashSet<>();
        // Ten pixels across row 50 inside the logo; the logo's command is BITMAP 350,10, shifted
        // 10 right to 360. Only black and white may appear.
        for (int x = 440; x < 450; x++) {
            logo.add(preview().getPixel(x, 50));
        }
        // Set.of requires both colours to be present, so an all-black or all-white strip fails as
        // well.
        assertEquals(Set.of(Color.BLACK, Color.WHITE), logo);
    }

    @Test
    public void demoButtonsRebuildTheLabel() throws Exception {
        start();
        // The first description is taken only after the logo work settles, so later differences
        // come from the demo buttons alone.
        waitFor(() -> description().contains("ColorMatrixColorFilter"));
        String shipping = description();
        view(R.id.content_main_button_chinese).performClick();
        String chinese = description();
        view(R.id.content_main_button_font).performClick();
        String font = description();
        // Each demo button replaces the preview, so the three descriptions must all differ from
        // one another.
        assertNotEquals(shipping, chinese);
        assertNotEquals(chinese, font);
        assertNotEquals(shipping, font);

        // The new width shows once the shipping button rebuilds the label: 90 mm × 8 + 5 = 725.
        this.<EditText>view(R.id.content_main_label_size_width).setText("90");
        view(R.id.content_main_button_shipping).performClick();
        assertEquals(725, preview().getWidth());
    }

    @Test
    public void showBoundariesFramesEachItem() {
        start();
        // frames is static and fills across tests and earlier draws, so it is emptied right before
        // the click being measured.
        FrameRecordingShadowCanvas.frames.clear();
        view(R.id.content_main_label_show_boundaries).performClick();
        // The shipping label's rectangles, texts, logo, QR code and barcode.
        assertEquals(10, FrameRecordingShadowCanvas.frames.size());
    }

    // With keep-alive checked, a finished print leaves the Ethernet connection open. Switching to
    // USB reshapes the form: the port is hidden, the address is emptied and given the picker hint.
    // It also closes the kept connection.
    @Test
    public void connectionTypeSetsTheFormAndClosesTheConnection() throws Exception {
        startOverEthernet();
        EditText address = view(R.id.content_main_connection_address);
        assertEquals(View.VISIBLE, view(R.id.content_main_connection_port).getVisibility());
        assertEquals(activity.getString(R.string.printer_connection_address_ip), address.getHint());
        this.<CheckBox>view(R.id.content_main_keep_alive).setChecked(true);
        printAndWait(1);
        assertEquals(0, log.count("# connection closed"));

        this.<RadioGroup>view(R.id.content_main_connection_group).check(R.id.content_main_connection_usb);
        assertEquals(View.GONE, view(R.id.content_main_connection_port).getVisibility());
        assertEquals("", address.getText().toString());
        assertEquals(activity.getString(R.string.printer_connection_address_select), address.getHint());
        // The close is only seen in the log some time after the switch, so the test waits for it.
        waitFor(() -> log.count("# connection closed") == 1);
    }

    private AlertDialog pick() {
        // Clicking the address field opens a picker for the checked connection type; the returned
        // dialog is that picker.
        view(R.id.content_main_connection_address).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bluetoothPickerListsPairedDevices() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Printer");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The paired devices are the ones the Bluetooth picker lists.
        adapter.setBondedDevices(Set.of(device));
        start();
        EditText address = view(R.id.content_main_connection_address);

        AlertDialog dialog = pick();
        // Each entry shows the device's name above its address.
        assertEquals("Printer\n" + MAC, dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        assertEquals(MAC, address.getText().toString());

        // With no paired devices, the picker still shows one entry, a message; choosing it must
        // leave the address empty.
        adapter.setBondedDevices(Set.of());
        dialog = pick();
        assertEquals(activity.getString(R.string.printer_connection_no_paired_bluetooth_device), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("", address.getText().toString());

        // With Bluetooth reported as unsupported, the picker's single entry is the not-supported
        // message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(activity.getString(R.string.printer_connection_bluetooth_not_supported), pick().getListView().getAdapter().getItem(0));
    }

    // A USB device with one configuration that holds one interface with two endpoints. Its device
    // name, "/dev/bus/usb/001/002", is what the USB picker writes into the address field. The
    // serial reader answers "1" for any package.
    private static UsbDevice usbDevice() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void usbPickerListsAttachedDevices() {
        start();
        this.<RadioGroup>view(R.id.content_main_connection_group).check(R.id.content_main_connection_usb);
        EditText address = view(R.id.content_main_connection_address);
        AlertDialog dialog = pick();
        // Before any device is attached, the single entry is the not-found message, and choosing
        // it leaves the address empty.
        assertEquals(activity.getString(R.string.printer_connection_type_usb_not_found), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("", address.getText().toString());

        // true grants the app permission for the device as it is attached.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice(), true);
        shadowOf(pick()).clickOnItem(0);
        assertEquals("/dev/bus/usb/001/002", address.getText().toString());
    }

    @Test
    public void printsOverEthernetFromTheButtonAndTheMenu() throws Exception {
        startOverEthernet();
        // Two copies show up in the last command as PRINT 1,2.
        this.<EditText>view(R.id.content_main_label_copies).setText("2");
        view(R.id.fab).performClick();
        waitForResult(R.string.connection_successful);
        // Every job opens with these three lines: clear, direction, then the size in millimetres.
        assertEquals("CLS", log.lines().get(0));
        assertEquals("DIRECTION 0", log.lines().get(1));
        assertEquals("SIZE 80 mm,60 mm", log.lines().get(2));
        assertTrue(log.lines().contains("BITMAP 350,10,20,80,0, [1600 bytes]"));
        assertTrue(log.lines().contains("QRCODE 440,130,H,5,A,0,\"http://labelmaker.example\""));
        assertTrue(log.lines().contains("BARCODE 100,290,\"39\",70,0,0,2,4,\"SI18517251874\""));
        assertEquals("PRINT 1,2", log.lines().get(log.lines().size() - 1));

        // The toolbar's print item runs the same print, so the log then holds two PRINT 1,2 lines.
        shadowOf(activity).clickMenuItem(R.id.action_print);
        waitForResult(R.string.connection_successful);
        assertEquals(2, log.count("PRINT 1,2"));
    }

    @Test
    public void printsOverBluetooth() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The printer receives what the app writes to the socket and feeds its answers back
        // through the socket's input.
        printer.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        start();
        EditText address = view(R.id.content_main_connection_address);
        // A mistyped address finds no printer.
        address.setText("00:11:22");
        view(R.id.fab).performClick();
        waitForResult(R.string.connection_fail_not_found_bt);
        address.setText(MAC);
        printAndWait(1);
        assertEquals("SIZE 80 mm,60 mm", log.lines().get(2));
    }

    @Test
    public void printsOverUsbOncePermissionIsGranted() throws Exception {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice device = usbDevice();
        // The device is attached with permission withheld, so the first print stops, asking for
        // permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        start();
        this.<RadioGroup>view(R.id.content_main_connection_group).check(R.id.content_main_connection_usb);
        this.<EditText>view(R.id.content_main_connection_address).setText(device.getDeviceName());
        this.<CheckBox>view(R.id.content_main_keep_alive).setChecked(true);
        view(R.id.fab).performClick();
        waitForResult(R.string.connection_fail_usb_permission_not_granted);

        // A refusal broadcast shows its own snackbar, and nothing reaches the printer.
        activity.sendBroadcast(new Intent("hk.alvanor.printer.usb").putExtra("permission", false));
        waitFor(() -> snackbarShows(R.string.printer_connection_usb_permission_not_granted));
        assertEquals(0, log.lines().size());

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // After permission is granted, idling the main looper lets the broadcast be handled before
        // the connection is read.
        activity.sendBroadcast(new Intent("hk.alvanor.printer.usb").putExtra("permission", true));
        shadowOf(Looper.getMainLooper()).idle();
        // mLabelManager and usbDeviceConnection are private fields, reached by reflection so that
        // the printer can read the connection's outgoing data.
        UsbDeviceConnection connection = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mLabelManager"), "usbDeviceConnection");
        // The printer's answers go to a null stream, so the app never sees a status and reports
        // success without a result.
        printer.start(shadowOf(connection).getOutgoingDataStream(), OutputStream.nullOutputStream());
        // Robolectric's USB connection answers no status query.
        waitForResult(R.string.connection_successful_no_result);
        assertEquals("CLS", log.lines().get(0));
        assertEquals("PRINT 1,1", log.lines().get(log.lines().size() - 1));

        // Kept alive, the next print goes over the same connection.
        view(R.id.fab).performClick();
        waitForResult(R.string.connection_successful_no_result);
        // The second job reuses the connection from the first print.
        assertEquals(2, log.count("PRINT 1,1"));
    }

    @Test
    public void keepAliveSharesOneConnectionUntilUncheckedOrClosed() throws Exception {
        // Two prints in a row with keep-alive checked share one opened connection. Unchecking the
        // box closes it, and destroying the activity closes the connection of a third print.
        startOverEthernet();
        CheckBox keepAlive = view(R.id.content_main_keep_alive);
        keepAlive.setChecked(true);
        // The Chinese demo replaces the shipping label, and the log below shows it rebuilt after
        // each print.
        view(R.id.content_main_button_chinese).performClick();
        printAndWait(1);
        printAndWait(2);
        assertEquals(1, log.count("# connection opened"));
        // After each print the same demo is built again.
        assertEquals(2, log.count("TEXT 10,10,\"TSS24.BF2\",0,2,2,\"巧克力蛋糕\""));

        keepAlive.setChecked(false);
        waitFor(() -> log.count("# connection closed") == 1);

        keepAlive.setChecked(true);
        printAndWait(3);
        controller.pause().stop().destroy();
        waitFor(() -> log.count("# connection closed") == 2);
    }

    @Test
    public void printingWithoutAnAddressAsksForIt() throws Exception {
        startOverEthernet();
        // An empty address stops the print before any connection is opened; only the snackbar asks
        // for the missing details.
        this.<EditText>view(R.id.content_main_connection_address).setText("");
        view(R.id.fab).performClick();
        waitFor(() -> snackbarShows(R.string.printer_connection_provide_info));
        assertEquals(0, log.count("# connection opened"));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The menu click shows the dialog fragment through a transaction, which idling the main
        // looper completes.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals("Version 1.0", shadowOf(dialog).getMessage());
    }
}
