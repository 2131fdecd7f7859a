package miladex.server;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a program's jar in its own process with `java -jar`, as a user does, and
 * drives it through its standard input. Standard output and standard error are kept apart.
 */
public class ConsoleProcess implements AutoCloseable {
    private final Process m_process;
    private final Writer m_input;
    private final StringBuffer m_output = new StringBuffer();
    private final StringBuffer m_errors = new StringBuffer();

    public ConsoleProcess(String jar, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", jar));
        command.addAll(Arrays.asList(args));
        m_process = new ProcessBuilder(command).start();
        m_input = new OutputStreamWriter(m_process.getOutputStream(), StandardCharsets.UTF_8);
        collect(m_process.getInputStream(), m_output);
        collect(m_process.getErrorStream(), m_errors);
    }

    /**
     * Starts the block server jar named by the server.jar property on the given port, and waits
     * until it says it is ready.
     */
    public static ConsoleProcess server(int port) throws Exception {
        ConsoleProcess server = new ConsoleProcess(System.getProperty("server.jar"), Integer.toString(port));
        server.await("Server ready on port " + port);
        return server;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void send(String line) throws IOException {
        m_input.write(line + "\n");
        m_input.flush();
    }

    /**
     * Waits until the standard output holds the text.
     */
    public void await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!m_output.toString().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("No '" + text + "' in output:\n" + m_output + "\nerrors:\n" + m_errors);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Ends the input, as at the end of a script or with Ctrl-D, and waits for the exit code.
     */
    public int closeInputAndWait() throws Exception {
        m_input.close();
        if (!m_process.waitFor(60, TimeUnit.SECONDS)) {
            fail("Process did not end; output:\n" + m_output + "\nerrors:\n" + m_errors);
        }
        Thread.sleep(200); // let the readers take the last bytes
        return m_process.exitValue();
    }

    public String output() {
        return m_output.toString();
    }

    public String errors() {
        return m_errors.toString();
    }

    @Override
    public void close() {
        m_process.destroyForcibly();
    }

    private static void collect(final InputStream stream, final StringBuffer into) {
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = r.read(buffer)) >= 0; ) {
                    into.append(buffer, 0, n);
                }
            } catch (IOException ex) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }
}
