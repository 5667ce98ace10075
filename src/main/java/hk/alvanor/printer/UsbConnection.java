package hk.alvanor.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

class UsbConnection extends BaseConnection {

    /**
     * Milliseconds per bulk transfer.
     */
    private static final int TIMEOUT = 500;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    UsbConnection(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    @Override
    protected Boolean doInBackground(Label... params) {
        if (usbInterface == null) {
            status = 262;
            return false;
        } else {
            try {
                UsbEndpoint ep;
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        switch (ep.getDirection()) {
                            case UsbConstants.USB_DIR_OUT:
                                endpointOut = usbInterface.getEndpoint(i);
                                break;
                            case UsbConstants.USB_DIR_IN:
                                endpointIn = usbInterface.getEndpoint(i);
                                break;
                            default:
                                break;
                        }
                    }
                }

                return executeCommand(params);
            } catch (Exception e) {
                status = 262;
                return false;
            }
        }
    }

    @Override
    void write(byte[] command) throws IOException {
        // A null command is skipped. The transferred byte count is not checked.
        if (command != null) {
            connection.bulkTransfer(endpointOut, command, command.length, TIMEOUT);
        }
    }

    @Override
    void writeln(byte[] command) throws IOException {
        write(command);

        // CR LF
        byte[] endLine = {13, 10};
        // CR LF goes out as a separate transfer after the command.
        connection.bulkTransfer(endpointOut, endLine, endLine.length, TIMEOUT);
    }

    @Override
    int readStatus() throws IOException, InterruptedException {
        // ESC ! ? status request
        write(new byte[]{27, '!', '?'});

        long statusTimeout = 5000L;
        byte[] result;

        // Polls every 10 ms for up to 5000 ms, which is 500 polls. Each read can block another 500
        // ms, so the real wait can be much longer.
        while (statusTimeout > 0) {
            Thread.sleep(10L);
            statusTimeout -= 10L;

            // Reset to -1 each time so a read that returns nothing is not taken as a status. A
            // zero byte is also ignored.
            result = new byte[]{-1};
            connection.bulkTransfer(endpointIn, result, 1, TIMEOUT);

            if (result[0] > 0) {
                return wrapStatus(result[0]);
            }
        }
        // 256 means no status byte arrived within the budget.
        return 256;
    }
}
