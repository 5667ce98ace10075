/*
 * Builds sample labels through UcomLabelManager, previews them on screen and prints them over
 * Bluetooth, Ethernet or USB. Each demo loader resets the manager's label, sets its size from the
 * width and height fields, draws its items and refreshes the preview image. Printing reads the
 * connection type and address, configures the manager, shows a progress dialog and starts the job.
 * The result returns through onLabelPrintFinish, which closes the dialog, reports the outcome and
 * redraws the demo recorded in mDemoType. A USB permission answer is only received between
 * onResume and onPause.
 */
package hk.alvanor.labelprinterdemo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import hk.alvanor.printer.ConversionListener;
import hk.alvanor.printer.LabelPrintListener;
import hk.alvanor.printer.UcomLabelManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves as the listener for the connection-type radio group, for clicks on the demo buttons and
 * the address field, and for print results from the label manager.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, LabelPrintListener {

    /**
     * Values held in mDemoType; onLabelPrintFinish maps each one back to the loader that built the
     * current label.
     */
    private static final int DEMO_TYPE_SHIPPING = 0;
    private static final int DEMO_TYPE_INGREDIENT = 1;
    private static final int DEMO_TYPE_FONT = 2;

    private UcomLabelManager mLabelManager;
    private ProgressDialog mDialog;

    private RadioGroup mConnectionTypes;
    private EditText mPrinterAddress;
    private EditText mPrinterPort;
    private CheckBox mKeepAlive;
    private EditText mLabelWidth;
    private EditText mLabelHeight;
    private EditText mLabelCopies;
    private ImageView mLabelPreview;

    /**
     * Each loader sets this as its first step. It starts at shipping, which matches the label
     * onCreate loads.
     */
    private int mDemoType = DEMO_TYPE_SHIPPING;
    /**
     * Filled only when a Bluetooth adapter exists. The picker's click handler checks it to tell
     * whether the list holds device entries or a single message line.
     */
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Passed to drawBitmap for the logo. Progress is ignored, while finish and cancel both refresh
     * the preview, so the shown image reflects how the conversion ended.
     */
    private ConversionListener listener = new ConversionListener() {
        @Override
        public void onProgressUpdate(int percentage) {
        }

        @Override
        public void onConversionFinish(Bitmap result) {
            refreshPreview();
        }

        @Override
        public void onConversionCancel() {
            refreshPreview();
        }
    };

    /**
     * Ignores broadcasts with other actions. On a grant it calls printLabel again, which reads
     * whatever the address and size fields hold at that moment. On a denial it only shows a
     * message. The preview is refreshed in both cases.
     */
    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UcomLabelManager.ACTION_USB_PERMISSION)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Snackbar.make(mLabelPreview, getString(R.string.printer_connection_usb_permission_granted), Snackbar.LENGTH_SHORT).show();
                    printLabel();
                } else {
                    Snackbar.make(mLabelPreview, getString(R.string.printer_connection_usb_permission_not_granted), Snackbar.LENGTH_SHORT).show();
                }
                refreshPreview();
            }
        }
    };

    /**
     * Runs for every print outcome. The dialog check guards against a call before printLabel has
     * ever shown a dialog.
     */
    @Override
    public void onLabelPrintFinish(int result) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Printer could not be reached for lack of USB permission.
        if (result == LabelResult.RESULT_FAIL_USB_PERMISSION_NOT_GRANTED) {
            // The user's answer arrives as an ACTION_USB_PERMISSION broadcast in
            // mUsbPermissionReceiver, which prints again if permission is granted.
            mLabelManager.requestUsbPermission();
        }
        // Shown for every result, including the USB permission failure, so that message appears
        // while the permission request is pending.
        Snackbar.make(mLabelPreview, LabelResult.getMessage(this, result), Snackbar.LENGTH_SHORT).show();

        // Initialize label after printing.
        switch (mDemoType) {
            case DEMO_TYPE_INGREDIENT:
                loadDemoLabelIngredient();
                break;
            case DEMO_TYPE_FONT:
                loadDemoLabelFontType();
                break;
            default:
                loadDemoLabelShipping();
                break;
        }
        refreshPreview();
    }

    /**
     * deviceList backs the Bluetooth picker and is cleared on each opening. usbDeviceList is
     * replaced by the manager's list each time the USB picker opens.
     */
    private List<String> deviceList = new ArrayList<String>();
    private List<String> usbDeviceList = new ArrayList<String>();

    /**
     * Listeners are wired before the manager exists. The handlers that use it only run after user
     * action or after the check call below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printLabel();
            }
        });

        mConnectionTypes = findViewById(R.id.content_main_connection_group);
        mConnectionTypes.setOnCheckedChangeListener(this);

        mPrinterAddress = findViewById(R.id.content_main_connection_address);
        mPrinterAddress.setOnClickListener(this);

        mPrinterPort = findViewById(R.id.content_main_connection_port);

        mKeepAlive = findViewById(R.id.content_main_keep_alive);
        // Unchecking closes any open connection at once. Checking has no immediate effect; the
        // flag reaches the manager at the next print through keepConnectionAlive.
        mKeepAlive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mLabelManager.closeConnection();
                }
            }
        });

        mLabelWidth = findViewById(R.id.content_main_label_size_width);
        mLabelHeight = findViewById(R.id.content_main_label_size_height);
        mLabelCopies = findViewById(R.id.content_main_label_copies);

        Button buttonShipping = findViewById(R.id.content_main_button_shipping);
        buttonShipping.setOnClickListener(this);

        Button buttonChinese = findViewById(R.id.content_main_button_chinese);
        buttonChinese.setOnClickListener(this);

        Button buttonFont = findViewById(R.id.content_main_button_font);
        buttonFont.setOnClickListener(this);

        CheckBox showBoundaries = findViewById(R.id.content_main_label_show_boundaries);
        // Toggles outline drawing around label items and redraws the preview so the change is
        // visible without printing.
        showBoundaries.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLabelManager.showLabelItemBoundaries(isChecked);
                refreshPreview();
            }
        });

        mLabelPreview = findViewById(R.id.content_main_label_preview);


        // Initialize label configuration and settings.
        mLabelManager = new UcomLabelManager(this);
        // The manager must exist before the Bluetooth button is checked, because check fires
        // onCheckedChanged, which calls closeConnection on it. The shipping demo then parses the
        // size fields, so it has to follow their lookup.
        mLabelManager.setLabelPrintListener(this);
        mConnectionTypes.check(R.id.content_main_connection_bluetooth);
        loadDemoLabelShipping();
    }

    /**
     * Paired with onPause, so the receiver is registered only while the activity is in the
     * foreground. A permission answer that arrives while paused is not handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mUsbPermissionReceiver, new IntentFilter(UcomLabelManager.ACTION_USB_PERMISSION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUsbPermissionReceiver);
    }

    /**
     * Closes the connection only if keep-alive was on. Unchecking the box already closes it, and
     * the manager is told the flag at each print.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKeepAlive.isChecked()) {
            mLabelManager.closeConnection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Returns true for the two handled items and defers any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_print:
                printLabel();
                break;
            case R.id.action_about:
                AboutDialog.newInstance().show(getSupportFragmentManager(), "About");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Switching connection type shows the port field only for Ethernet. It clears the address,
     * because Bluetooth, USB and IP addresses are not interchangeable, and closes any connection
     * held for the previous type.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mPrinterPort.setVisibility(checkedId == R.id.content_main_connection_ethernet ? View.VISIBLE : View.GONE);
        mPrinterAddress.setText("");
        mPrinterAddress.setHint(checkedId == R.id.content_main_connection_ethernet ? R.string.printer_connection_address_ip : R.string.printer_connection_address_select);
        mLabelManager.closeConnection();
    }

    /**
     * A click on the address field opens a picker only for Bluetooth or USB. With Ethernet checked
     * nothing happens, and the IP is typed directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_main_button_shipping:
                loadDemoLabelShipping();
                break;
            case R.id.content_main_button_chinese:
                loadDemoLabelIngredient();
                break;
            case R.id.content_main_button_font:
                loadDemoLabelFontType();
                break;
            case R.id.content_main_connection_address:
                switch (mConnectionTypes.getCheckedRadioButtonId()) {
                    case R.id.content_main_connection_bluetooth:
                        showPairedDevices();
                        break;
                    case R.id.content_main_connection_usb:
                        showUsbDevices();
                        break;
                }
                break;
        }
    }

    /**
     * An empty address only shows a hint and prints nothing. Otherwise the width, height and
     * copies fields must hold decimal integers, since Integer.parseInt throws
     * NumberFormatException on empty or non-digit text. The connection is set before the size and
     * keep-alive flag, and printLabel on the manager comes last.
     */
    private void printLabel() {
        String address = mPrinterAddress.getText().toString();
        if (TextUtils.isEmpty(address)) {
            Snackbar.make(mLabelPreview, getString(R.string.printer_connection_provide_info), Snackbar.LENGTH_SHORT).show();
        } else {
            switch (mConnectionTypes.getCheckedRadioButtonId()) {
                case R.id.content_main_connection_bluetooth:
                    mLabelManager.setBluetoothConnection(address);
                    break;
                case R.id.content_main_connection_ethernet:
                    // The port field is parsed for Ethernet only, the one type that shows it.
                    mLabelManager.setEthernetConnection(address, Integer.parseInt(mPrinterPort.getText().toString()));
                    break;
                case R.id.content_main_connection_usb:
                    mLabelManager.setUsbConnection(address);
                    break;
            }

            // Indeterminate and not cancelable by the user. Only onLabelPrintFinish dismisses it.
            mDialog = ProgressDialog.show(this, "", getString(R.string.printer_connection_connecting), true, false);

            int labelWidth = Integer.parseInt(mLabelWidth.getText().toString());
            int labelHeight = Integer.parseInt(mLabelHeight.getText().toString());
            mLabelManager.setLabelSize(labelWidth, labelHeight);
            mLabelManager.keepConnectionAlive(mKeepAlive.isChecked());
            mLabelManager.printLabel(Integer.parseInt(mLabelCopies.getText().toString()));
        }
    }

    /**
     * The preview is pulled from the manager after each change; nothing else updates the image
     * view.
     */
    private void refreshPreview() {
        mLabelPreview.setImageBitmap(mLabelManager.getLabelPreview());
    }

    /**
     * Resets the label first so items from an earlier demo are not drawn twice. The label size is
     * set before drawing so items are placed on the current dimensions.
     */
    private void loadDemoLabelShipping() {
        mDemoType = DEMO_TYPE_SHIPPING;
        mLabelManager.resetLabel();

        int labelWidth = Integer.parseInt(mLabelWidth.getText().toString());
        int labelHeight = Integer.parseInt(mLabelHeight.getText().toString());
        mLabelManager.setLabelSize(labelWidth, labelHeight);

        // Draw item border.
        mLabelManager.drawRect(320, 10, 2, 90);
        // Read as x, y, width and height, this is a 580-wide, 2-high rule at y 100 under the
        // sender block, which the 2-wide bar at x 320 above splits.
        mLabelManager.drawRect(10, 100, 580, 2);

        mLabelManager.drawText(10, 10, "From:", UcomLabelManager.Font.MONOSPACE_24x32);
        mLabelManager.drawText(130, 10, "Company Name\nAddress\nCity");

        // Draw logo.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // Scales the logo to 80 high and keeps its aspect ratio. For example, a 200 by 100
        // resource gives 200 × 80 / 100 = 160 wide. The multiplication happens in int before the
        // cast to double.
        int height = 80;
        int width = (int) ((double) (bitmap.getWidth() * height) / bitmap.getHeight());
        // Drawn at x 350, just right of the divider at x 320. The listener refreshes the preview
        // when the conversion ends.
        mLabelManager.drawBitmap(350, 10, width, height, bitmap, UcomLabelManager.GraphicMode.ERROR_DIFFUSION, listener);

        mLabelManager.drawText(10, 120, "To:", UcomLabelManager.Font.MONOSPACE_16x24, 0, 2, 2);
        mLabelManager.drawText(130, 120, "Company Name\nAddress\nCity", UcomLabelManager.Font.MONOSPACE_24x32);

        // Draw QR code.
        mLabelManager.drawQRCode(440, 130, "http://labelmaker.example", 5);

        // A second full-width rule at y 270 separates the recipient block and QR code from the
        // barcode below it.
        mLabelManager.drawRect(10, 270, 580, 2);

        // Draw barcode.
        mLabelManager.drawBarcode(100, 290, "SI18517251874", 70, UcomLabelManager.BarcodeType.CODE_39, true);

        refreshPreview();
    }

    /**
     * Text rows step down 30 units from y 60 to y 210 under a title drawn with the same trailing
     * arguments used for the larger shipping heading.
     */
    private void loadDemoLabelIngredient() {
        mDemoType = DEMO_TYPE_INGREDIENT;
        mLabelManager.resetLabel();

        int labelWidth = Integer.parseInt(mLabelWidth.getText().toString());
        int labelHeight = Integer.parseInt(mLabelHeight.getText().toString());
        mLabelManager.setLabelSize(labelWidth, labelHeight);

        // Draw title.
        mLabelManager.drawText(10, 10, "巧克力蛋糕", 0, 2, 2);

        mLabelManager.drawText(10, 60, "品名：巧克力蛋糕");
        mLabelManager.drawText(10, 90, "成分：麵粉、砂糖、雞蛋、可可粉");
        mLabelManager.drawText(10, 120, "重量：350g");
        mLabelManager.drawText(10, 150, "保存期限：三個月");

        // The date is the device's current date at load time, formatted with the default locale.
        // Because the label is reloaded after each print, the date is taken again then.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        mLabelManager.drawText(10, 180, "製造：好好食品有限公司");
        mLabelManager.drawText(10, 210, "有效日期：" + sdf.format(cal.getTime()));

        // Draw nutrition table.
        mLabelManager.drawRect(320, 150, 240, 2);
        mLabelManager.drawText(322, 150, "營養標示");
        // The rules at y 150, 174, 198 and 390 and the 240-long bars at x 320 and 560 box the
        // table from (320, 150) to about (562, 392). Header rows sit 24 units apart.
        mLabelManager.drawRect(320, 174, 240, 2);
        mLabelManager.drawText(350, 174, "每100公克");
        mLabelManager.drawRect(320, 198, 240, 2);
        mLabelManager.drawText(322, 198, "熱量\n蛋白質\n脂肪\n飽和脂肪\n反式脂肪\n碳水化合物\n鈉");
        // Values are in the same order as the names drawn at x 322, so each newline lines a value
        // up with its name in the same row.
        mLabelManager.drawText(450, 198, "273.4大卡\n4.5公克\n21.2公克\n4.3公克\n0.0公克\n18.5公克\n70.8毫克");
        mLabelManager.drawRect(320, 150, 2, 240);
        mLabelManager.drawRect(320, 390, 240, 2);
        mLabelManager.drawRect(560, 150, 2, 240);

        refreshPreview();
    }

    /**
     * Draws one sample line per font, each named after the font it uses, stacked from y 30 down.
     */
    private void loadDemoLabelFontType() {
        mDemoType = DEMO_TYPE_FONT;
        mLabelManager.resetLabel();

        int labelWidth = Integer.parseInt(mLabelWidth.getText().toString());
        int labelHeight = Integer.parseInt(mLabelHeight.getText().toString());
        mLabelManager.setLabelSize(labelWidth, labelHeight);

        int y = 30;
        mLabelManager.drawText(0, y, "MONOSPACE_8x12", UcomLabelManager.Font.MONOSPACE_8x12);
        // Each step moves y by the previous font's height plus DEFAULT_FONT_SEPARATION. With a
        // height of 12 and a separation of 4, for example, the second line would start at 30 + 12
        // + 4 = 46.
        y += UcomLabelManager.Font.MONOSPACE_8x12.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_12x20", UcomLabelManager.Font.MONOSPACE_12x20);
        y += UcomLabelManager.Font.MONOSPACE_12x20.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_16x24", UcomLabelManager.Font.MONOSPACE_16x24);
        y += UcomLabelManager.Font.MONOSPACE_16x24.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_24x32", UcomLabelManager.Font.MONOSPACE_24x32);
        y += UcomLabelManager.Font.MONOSPACE_24x32.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_32x48", UcomLabelManager.Font.MONOSPACE_32x48);
        y += UcomLabelManager.Font.MONOSPACE_32x48.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_14x25_OCR_A", UcomLabelManager.Font.MONOSPACE_14x25_OCR_A);
        y += UcomLabelManager.Font.MONOSPACE_14x25_OCR_A.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_14x19_OCR_B", UcomLabelManager.Font.MONOSPACE_14x19_OCR_B);
        y += UcomLabelManager.Font.MONOSPACE_14x19_OCR_B.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "MONOSPACE_21x27_OCR_B", UcomLabelManager.Font.MONOSPACE_21x27_OCR_B);
        y += UcomLabelManager.Font.MONOSPACE_21x27_OCR_B.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "BIG5_24x24", UcomLabelManager.Font.BIG5_24x24);
        y += UcomLabelManager.Font.BIG5_24x24.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "GB_24x24", UcomLabelManager.Font.GB_24x24);
        y += UcomLabelManager.Font.GB_24x24.height + UcomLabelManager.DEFAULT_FONT_SEPARATION;
        mLabelManager.drawText(0, y, "KOREAN_24x24", UcomLabelManager.Font.KOREAN_24x24);

        refreshPreview();
    }

    /**
     * Lists bonded devices, or one message line when none are paired or the device has no
     * Bluetooth adapter.
     */
    private void showPairedDevices() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceList.clear();

        if (btAdapter != null) {
            pairedDevices = btAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Entries are name, newline, address. The click handler relies on the address
                    // being last, so a null name still leaves the address extractable.
                    String deviceDetail = device.getName() + "\n" + device.getAddress();
                    deviceList.add(deviceDetail);
                }
            } else {
                deviceList.add(getString(R.string.printer_connection_no_paired_bluetooth_device));
            }
        } else {
            deviceList.add(getString(R.string.printer_connection_bluetooth_not_supported));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, deviceList);
        new AlertDialog.Builder(this)
                .setTitle(R.string.printer_connection_address)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click on the message line clears the address instead of taking text
                        // from it.
                        if (pairedDevices != null && pairedDevices.size() > 0) {
                            String device = deviceList.get(which);
                            // The MAC address is the last 17 characters of the entry.
                            String deviceAddress = device.substring(device.length() - 17);
                            mPrinterAddress.setText(deviceAddress);
                        } else {
                            mPrinterAddress.setText("");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Takes the manager's device names as the list. When the list is empty, a not-found message is
     * added as its only entry.
     */
    private void showUsbDevices() {
        usbDeviceList.clear();
        usbDeviceList = mLabelManager.getUsbDeviceList();

        // Captured before the message is added, because the size is 1 afterwards and could not
        // tell a message from a real device.
        final boolean noSupportedUsbDevice = usbDeviceList.size() == 0;
        if (noSupportedUsbDevice) {
            usbDeviceList.add(getString(R.string.printer_connection_type_usb_not_found));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, usbDeviceList);
        new AlertDialog.Builder(this)
                .setTitle(R.string.printer_connection_address)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!noSupportedUsbDevice) {
                            // The chosen entry's text itself becomes the address that printLabel
                            // passes to setUsbConnection.
                            mPrinterAddress.setText(usbDeviceList.get(which));
                        } else {
                            mPrinterAddress.setText("");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
