package hk.alvanor.printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for connections in which the device is treated as a stream device.
 */
abstract class OutputStreamConnection extends BaseConnection {
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    void setOutputStream(OutputStream outputStream) {
        this.outputStream = new DataOutputStream(outputStream);
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = new DataInputStream(inputStream);
    }

    /**
     * Writes a byte array to the target. If the array = null, nothing will be written.
     *
     * @param buffer The byte array to be wrote.
     * @throws IOException If writing to the stream fails.
     */
    @Override
    void write(byte[] buffer) throws IOException {
        if (buffer != null) {
            this.outputStream.write(buffer);
        }
    }

    @Override
    void writeln(byte[] buffer) throws IOException {
        this.write(buffer);
        this.write(new byte[]{0x0D, 0x0A});
    }

    @Override
    int readStatus() throws IOException, InterruptedException {
        this.write(new byte[]{0x1b, '!', '?'});

        int timeout = 5000;
        while (timeout > 0) {
            Thread.sleep(10);
            timeout -= 10;
            if (this.inputStream.available() > 0) {
                return this.wrapStatus(this.inputStream.read());
            }
        }

        return LabelPrintListener.LabelResult.RESULT_SUCCESS_NO_RESULT_RETURNED;
    }
}
