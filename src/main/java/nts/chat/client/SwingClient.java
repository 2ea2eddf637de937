/*
 * Launches the window-based client. On the event dispatch thread it shows a ChatFrame, asks for
 * "host:port", and runs Client.start on a separate thread with the frame as its UserInterface, so
 * the blocking read loop stays off the event dispatch thread. Window listeners interrupt that
 * thread when the window is closing or disposed, which makes readMessage return null and ends the
 * loop. Bad input is reported in a dialog, and the frame is then disposed.
 */
package nts.chat.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingClient {

    private static final Logger log = LoggerFactory.getLogger(SwingClient.class);

    public static void main(String[] args) {
        final SwingClient client = new SwingClient();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                client.show();
            }
        });
    }

    void show() {
        final ChatFrame frame = new ChatFrame();
        frame.setVisible(true);
        // The dialog is modal and blocks here; Cancel returns null.
        String address = (String) JOptionPane.showInputDialog(frame, "Enter chat server hostname and port", "Connect to...",
                JOptionPane.PLAIN_MESSAGE, null, null, "localhost:6741");
        if (address == null) {
            frame.dispose();
            return;
        }
        try {
            // For example "chat:7000" gives host "chat" and port 7000; with no colon the port
            // stays 6741; "chat:x" throws NumberFormatException, which is caught below.
            final String[] addressParts = address.split(":");
            String hostname = addressParts[0];
            int port = 6741;
            if (addressParts.length > 1) {
                port = Integer.parseInt(addressParts[1]);
            }
            final Client client = new Client(frame);
            // A port outside 0 to 65535 throws IllegalArgumentException, which is handled by the
            // same catch.
            final InetSocketAddress serverAddress = new InetSocketAddress(hostname, port);
            final Thread clientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    client.start(serverAddress);
                }
            });
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Interrupts the thread if it is blocked in the exchange inside readMessage,
                    // so start leaves its loop and closes the channel.
                    clientThread.interrupt();
                };

                @Override
                public void windowClosed(WindowEvent e) {
                    clientThread.interrupt(); // disposed after an error: end the client too
                }
            });
            // Started only after the listeners are attached, so closing the window always reaches
            // this thread.
            clientThread.start();
        } catch (RuntimeException ex) {
            log.error("error", ex);
            JOptionPane.showMessageDialog(frame, "Error: " + ex);
            frame.dispose();
        }

    }
}
