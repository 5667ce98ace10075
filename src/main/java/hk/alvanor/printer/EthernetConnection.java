/*
 * Sends a label to a network printer over a TCP Socket supplied by the caller. An already
 * connected socket is used as it is; otherwise the address is resolved and the socket connects
 * with a 3-second timeout. On any IOException the result is false and status keeps its
 * connection-timeout default.
 */
package hk.alvanor.printer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class EthernetConnection extends OutputStreamConnection {

    private Socket socket;
    private String ethAddress;
    private int ethPort;

    EthernetConnection(Socket socket, String ethAddress, int ethPort) {
        this.socket = socket;
        this.ethAddress = ethAddress;
        this.ethPort = ethPort;
    }

    @Override
    protected Boolean doInBackground(Label... params) {

        try {
            if (socket.isConnected()) {
                setOutputStream(socket.getOutputStream());
                setInputStream(socket.getInputStream());
                return executeCommand(params[0]);
            }

            InetAddress serverAddr = InetAddress.getByName(ethAddress);
            // 3000 is the connect timeout in milliseconds, and setTcpNoDelay(false) leaves Nagle's
            // algorithm on.
            socket.connect(new InetSocketAddress(serverAddr, ethPort), 3000);
            socket.setTcpNoDelay(false);

            if (socket.isConnected()) {
                setOutputStream(socket.getOutputStream());
                setInputStream(socket.getInputStream());
                return executeCommand(params[0]);
            }
        } catch (IOException ignore) {}

        return false;
    }
}
