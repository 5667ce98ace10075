/*
 * Prints a label over a Bluetooth RFCOMM link. It either reuses a connected socket given to the
 * constructor or opens a new socket from the address to the standard Serial Port Profile UUID,
 * waits 500 ms and checks the link. It then hands the socket's streams to executeCommand. After a
 * successful job, onPostExecute passes the socket to btSocketInterface for reuse before the base
 * class reports status.
 */
package hk.alvanor.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

class BluetoothConnection extends OutputStreamConnection {

    private static final String TAG = "BluetoothConnection";
    private BluetoothSocket btSocket;
    private String btAddress;

    BluetoothSocketInterface btSocketInterface = null;

    /**
     * The address comes from the socket's remote device, so a fallback to a new socket reaches the
     * same printer.
     */
    BluetoothConnection(BluetoothSocket btSocket) {
        this.btSocket = btSocket;
        this.btAddress = btSocket.getRemoteDevice().getAddress();
    }

    BluetoothConnection(String btAddress) {
        this.btAddress = btAddress;
    }

    @Override
    protected Boolean doInBackground(Label... params) {

        try {
            if (btSocket != null && btSocket.isConnected()) {
                setOutputStream(btSocket.getOutputStream());
                setInputStream(btSocket.getInputStream());
                return executeCommand(params);
            }

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice btPrinter = btAdapter.getRemoteDevice(btAddress);

            btSocket = btPrinter.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            btSocket.connect();

            Thread.sleep(500);

            if (btSocket.isConnected()) {
                setOutputStream(btSocket.getOutputStream());
                setInputStream(btSocket.getInputStream());
                return executeCommand(params);
            }
        } catch (IOException | IllegalArgumentException e) {
            // An invalid address ends here too. Closes and drops the failed socket so
            // onPostExecute never passes it on.
            status = LabelPrintListener.LabelResult.RESULT_FAIL_PRINTER_NOT_FOUND_BT;
            try {
                if (btSocket != null)
                    btSocket.close();
            } catch (IOException ignore) {
            }
            btSocket = null;
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isConnected) {

        // The socket is handed over only when executeCommand returned true.
        if (btSocketInterface != null && btSocket != null && isConnected)
            btSocketInterface.onBluetoothSocketReceived(btSocket);

        super.onPostExecute(isConnected);
    }

    interface BluetoothSocketInterface {
        void onBluetoothSocketReceived(BluetoothSocket bluetoothSocket);
    }
}
