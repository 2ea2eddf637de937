package nts.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.ChatServer;

/**
 * The window client against the chat server stand-in: needs a display.
 */
public class ChatFrameTest {

    private static void type(final ChatFrame frame, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                frame.field.setText(text);
                frame.field.postActionEvent();
            }
        });
    }

    @Test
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

            type(frame, " ");
            type(frame, "hello");
            JTextArea area = (JTextArea) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
            long deadline = System.currentTimeMillis() + 10000;
            while (!area.getText().contains("hello") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            String[] lines = area.getText().split("\n");
            assertEquals(area.getText(), 2, lines.length);
            assertEquals("Welcome! 1 client(s) connected", lines[0]);
            assertTrue(lines[1], lines[1].endsWith(": hello"));

            type(frame, "/bye");
            clientThread.join(10000);
        } finally {
            server.close();
        }
    }
}
