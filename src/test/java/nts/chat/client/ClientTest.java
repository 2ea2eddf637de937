/*
 * Runs the console client's main method against the stubs ChatServer, feeding typed lines through
 * System.in and reading everything it prints from one buffer. setUp starts a server on a free port
 * on its own thread and redirects both output streams. tearDown restores all three standard
 * streams and closes the server, so each test checks only its own output.
 */
package nts.chat.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ChatServer;

/**
 * The console client against the chat server stand-in.
 */
public class ClientTest {
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(0);
        new Thread(server).start();
        // Both streams share one buffer, so errors such as the refused connection below appear in
        // the same text; autoflush keeps the buffer current while a test polls it.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        System.setErr(new PrintStream(output, true, "UTF-8"));
    }

    @After
    public void tearDown() throws Exception {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
        server.close();
    }

    /**
     * Client.main runs on the calling thread and returns when the client ends; the result holds
     * all output so far, including earlier runs unless the buffer was reset.
     */
    private String runClient(String input, String... args) throws Exception {
        System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
        Client.main(args);
        return output.toString("UTF-8");
    }

    @Test
    public void sendsTypedLinesAndPrintsServerLines() throws Exception {
        String text = runClient("hello\nworld\n/bye\n", "localhost", "" + server.getPort());
        assertTrue(text, text.contains("Welcome! 1 client(s) connected"));
        // Each typed line comes back prefixed with the sender's address, so only ": hello" and its
        // newline are matched.
        assertTrue(text, text.contains(": hello\n"));
        assertTrue(text, text.contains(": world\n"));
        assertTrue(text, text.endsWith("Server disconnected\n"));

        // Clears the first run's output so the check below sees only the run without arguments.
        output.reset();
        assertTrue(runClient("", new String[0]).contains("please specify hostname of the server"));
    }

    @Test
    public void endsAtEndOfInput() throws Exception {
        // Input ends without "/bye", and the client is still expected to report the disconnect.
        String text = runClient("hello\n", "localhost", "" + server.getPort());
        assertTrue(text, text.contains("Server disconnected\n"));
    }

    @Test
    public void refusedConnectionShowsError() throws Exception {
        // Closing the socket at once leaves a port with no listener, so the client's connection is
        // refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        String text = runClient("", "localhost", "" + socket.getLocalPort());
        assertTrue(text, text.contains("Error: java.net.ConnectException"));
    }

    @Test
    public void serverGoingAwayShowsDisconnected() throws Exception {
        System.setIn(new PipedInputStream(new PipedOutputStream())); // the user types nothing
        ServerSocket socket = new ServerSocket(0);
        final String port = "" + socket.getLocalPort();
        // Client.main gets its own thread because it blocks on the empty pipe, while this thread
        // plays the server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Client.main(new String[] {"localhost", port});
            }
        }).start();
        // Accepting and closing at once makes the server go away right after the client connects.
        socket.accept().close();
        socket.close();
        // Polls for up to 10 seconds, then asserts, so a missing notice fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!output.toString("UTF-8").contains("Server disconnected") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(output.toString("UTF-8").contains("Server disconnected"));
    }
}
