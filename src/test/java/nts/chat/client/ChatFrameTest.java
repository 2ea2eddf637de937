/*
 * Drives the Swing chat window end to end, so it needs a display. One test runs a Client built on
 * a ChatFrame against the stubs ChatServer on a free port, types into the window and reads its
 * text area. The other starts SwingClient against a bare ServerSocket and then drops the
 * connection. Helpers type on the event thread, answer whichever option pane dialog appears, and
 * detect a thread waiting in ChatFrame.readMessage by scanning stack traces.
 */
package nts.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.ChatServer;

/**
 * The window client against the chat server stand-in or a bare socket: needs a display.
 */
public class ChatFrameTest {

    /**
     * Runs on the event thread through invokeAndWait, so it returns only after the field's action
     * listeners have handled the line, as if Enter had been pressed.
     */
    private static void type(final ChatFrame frame, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                frame.field.setText(text);
                frame.field.postActionEvent();
            }
        });
    }

    /**
     * Answers the option pane dialog once it shows, and returns its message.
     */
    private static Object answer(final Object input) throws Exception {
        JDialog dialog = null;
        while (dialog == null) { // bounded by the tests' timeout
            Thread.sleep(50);
            // Every window is checked every 50 ms; if several dialogs show, the last one in the
            // list wins.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        // Relies on the dialog's first content component being the option pane, as in dialogs that
        // JOptionPane builds itself.
        final JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                pane.setInputValue(input);
                // Setting the value on the event thread closes the dialog; the message is read
                // only after that.
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
        return pane.getMessage();
    }

    /**
     * Whether a client thread waits for the window's input.
     */
    private static boolean reading() {
        // A frame inside ChatFrame.readMessage on any thread counts, so this is true while the
        // client is blocked waiting for a typed line.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().equals(ChatFrame.class.getName())
                        && element.getMethodName().equals("readMessage")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test(timeout = 30000)
    public void showsServerLinesAndSendsTypedOnes() throws Exception {
        ChatServer server = new ChatServer(0);
        new Thread(server).start();
        try {
            ChatFrame frame = new ChatFrame();
            final Client client = new Client(frame);
            final InetSocketAddress address = new InetSocketAddress("localhost", server.getPort());
            Thread clientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    client.start(address);
                }
            });
            clientThread.start();

            // A single space must add nothing visible, because the check below expects exactly two
            // lines.
            type(frame, " ");
            type(frame, "hello");
            // The text area is the view of the scroll pane that is the content pane's first
            // component.
            JTextArea area = (JTextArea) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
            long deadline = System.currentTimeMillis() + 10000;
            // Polls until the echo of hello appears or 10 seconds pass; each assert then reports
            // the whole text on failure.
            while (!area.getText().contains("hello") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            String[] lines = area.getText().split("\n");
            assertEquals(area.getText(), 2, lines.length);
            // The stubs server sends this greeting only in answer to "/welcome", and it counts
            // just this one client.
            assertEquals("Welcome! 1 client(s) connected", lines[0]);
            // Echoes are prefixed with the sender's socket address, which varies, so only the
            // suffix is checked.
            assertTrue(lines[1], lines[1].endsWith(": hello"));

            type(frame, "/bye");
            // Waits up to 10 seconds for the client thread to end after "/bye", without asserting
            // that it did.
            clientThread.join(10000);
            type(frame, "again"); // no client reads it: the window doesn't freeze and keeps it
            assertEquals("again", frame.field.getText());
            // The disconnect notice comes as an option pane dialog; answering it with null input
            // closes it and yields its message.
            assertEquals("Server disconnected", answer(null));
        } finally {
            server.close();
        }
    }

    @Test(timeout = 30000)
    public void serverGoingAwayEndsTheClientThread() throws Exception {
        // Never speaks the chat protocol; closing the accepted connection makes the server go
        // away.
        ServerSocket socket = new ServerSocket(0);
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new SwingClient().show();
                }
            });
            // The first dialog asks for the server address, answered as host:port.
            answer("localhost:" + socket.getLocalPort());
            Socket connection = socket.accept();
            // Waits until the client blocks for input, so the close below reaches a connected
            // client that is reading.
            while (!reading()) {
                Thread.sleep(50);
            }
            connection.close();
            assertEquals("Server disconnected", answer(null));
            // Passes only once no thread is left in readMessage; otherwise the timeout fails the
            // test.
            while (reading()) {
                Thread.sleep(50);
            }
        } finally {
            socket.close();
        }
    }
}
