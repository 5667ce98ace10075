package hk.alvanor.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the stand-in printer received, line by line, and a wait that keeps the main looper turning
 * so that the background jobs' results arrive.
 */
public class PrinterLog {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8);

    /**
     * The command lines, without the printer's own "#" notes on connections.
     */
    public List<String> lines() {
        return all().filter(line -> !line.startsWith("#")).collect(Collectors.toList());
    }

    public long count(String line) {
        return all().filter(line::equals).count();
    }

    private Stream<String> all() {
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? Stream.empty() : Arrays.stream(text.split("\n"));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
