/*
 * Stand-in for the label printer, a device that is not rebuilt here. It speaks the printer's side
 * of what hk.alvanor.printer sends, and writes each command line it receives to its output (bitmap
 * data as its byte count), so that a job can be read:
 * - the status query ESC ! ? gets one status byte back: 0x00 when idle, 0x20 from a PRINT line
 *   until the next CLS, or always the fault it was started with (0x01 cover open, 0x04 out of
 *   paper);
 * - commands are GBK text, each line ending in LF (CR is passed over);
 * - a "BITMAP x,y,widthBytes,height,mode," header is followed at once by widthBytes*height raw
 *   bytes;
 * - a stray 0xFF byte at the start of a line is passed over.
 *
 * Alone it listens on a TCP port of this machine: java stubs/labelprinter/LabelPrinter.java PORT [STATUS]
 * Its serve method takes any input and output stream pair, so tests can also put it behind
 * Bluetooth or USB streams.
 */
package labelprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelPrinter {
    public static final int IDLE = 0x00;
    public static final int PRINTING = 0x20;
    public static final int COVER_OPEN = 0x01;
    public static final int OUT_OF_PAPER = 0x04;

    private static final Charset GBK = Charset.forName("GBK");
    private static final Pattern BITMAP = Pattern.compile("BITMAP \\d+,\\d+,(\\d+),(\\d+),\\d+,");

    private final int fault;
    private final PrintStream log;
    private volatile boolean printing;

    /**
     * @param fault The status byte that every query gets, or IDLE for a working printer.
     * @param log   Where each received command line is written.
     */
    public LabelPrinter(int fault, PrintStream log) {
        this.fault = fault;
        this.log = log;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[0]);
        int fault = args.length > 1 ? Integer.decode(args[1]) : IDLE;
        LabelPrinter printer = new LabelPrinter(fault, System.out);
        System.out.println("# label printer listening on port " + printer.listen(port));
        // Serves until stopped.
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * Listens on the loopback address and serves each connection on a thread of its own.
     *
     * @param port The port, or 0 for any free one.
     * @return The port listened on.
     */
    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    log.println("# connection opened");
                    start(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /**
     * Serves one host on a thread of its own until its input ends.
     */
    public void start(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException ignore) {
            }
            log.println("# connection closed");
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads commands until the input ends, answering each status query on out.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (line.size() == 0 && (b == 0xFF || b == '\r')) {
                continue;
            }
            if (line.size() == 0 && b == 0x1B) {
                if (in.read() == '!' && in.read() == '?') {
                    out.write(fault != IDLE ? fault : printing ? PRINTING : IDLE);
                    out.flush();
                }
                continue;
            }
            if (b == '\n') {
                if (line.size() > 0) {
                    command(new String(line.toByteArray(), GBK).replaceAll("\r$", ""));
                    line.reset();
                }
                continue;
            }
            line.write(b);
            if (b == ',' && line.size() > 7) {
                Matcher bitmap = BITMAP.matcher(new String(line.toByteArray(), GBK));
                if (bitmap.matches()) {
                    int size = Integer.parseInt(bitmap.group(1)) * Integer.parseInt(bitmap.group(2));
                    int read = 0;
                    while (read < size && in.read() != -1) {
                        read++;
                    }
                    log.println(bitmap.group() + " [" + read + " bytes]");
                    line.reset();
                }
            }
        }
    }

    private void command(String command) {
        if (command.equals("CLS")) {
            printing = false;
        } else if (command.startsWith("PRINT ")) {
            printing = true;
        }
        log.println(command);
    }
}
