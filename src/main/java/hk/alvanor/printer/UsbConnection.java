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
            status = LabelPrintListener.LabelResult.RESULT_FAIL_PRINTER_NOT_FOUND_USB;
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
                status = LabelPrintListener.LabelResult.RESULT_FAIL_PRINTER_NOT_FOUND_USB;
                return false;
            }
        }
    }

    @Override
    void write(byte[] command) throws IOException {
        // A null command is skipped. A transfer that moves fewer bytes than given fails the job.
        if (command != null && connection.bulkTransfer(endpointOut, command, command.length, TIMEOUT) != command.length) {
            throw new IOException("USB bulk transfer failed");
        }
    }

    @Override
    void writeln(byte[] command) throws IOException {
        write(command);

        // CR LF
        byte[] endLine = {13, 10};
        // CR LF goes out as a separate transfer after the command.
        write(endLine);
    }

    @Override
    int readStatus() throws IOException, InterruptedException {
        // ESC ! ? status request
        write(new byte[]{27, '!', '?'});

        long statusTimeout = System.currentTimeMillis() + 5000L;
        byte[] result;

        // Polls every 10 ms until 5000 ms have passed, the time that each read blocks included.
        while (System.currentTimeMillis() < statusTimeout) {
            Thread.sleep(10L);

            // Reset to -1 each time so a read that returns nothing is not taken as a status. A
            // zero byte is an idle printer's status.
            result = new byte[]{-1};
            connection.bulkTransfer(endpointIn, result, 1, TIMEOUT);

            if (result[0] >= 0) {
                return wrapStatus(result[0]);
            }
        }
        // No status byte arrived within the budget.
        return LabelPrintListener.LabelResult.RESULT_SUCCESS_NO_RESULT_RETURNED;
    }
}
