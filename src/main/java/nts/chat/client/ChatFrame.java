/*
 * Swing window for chat: a read-only scrolling text area shows server lines, and a text field at
 * the bottom collects the user's phrases. Typed text moves from the event dispatch thread to the
 * client thread through an Exchanger. Pressing Enter hands the phrase to whichever thread is
 * blocked in readMessage, and readMessage blocks until Enter is pressed. Display calls come from
 * network threads, so they are queued onto the event dispatch thread with invokeLater. An error
 * dialog disposes the window once the user dismisses it.
 */
package nts.chat.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simple implementation of window-based UI for the chat client.
 */
class ChatFrame extends JFrame implements UserInterface {
    private static final long serialVersionUID = 69559055347088116L;

    static final Logger log = LoggerFactory.getLogger(ChatFrame.class);

    private final JTextArea area;
    final JTextField field;

    /**
     * Pairs the event dispatch thread with the reading thread; only the UI side offers a real
     * value, the reader offers null, and the UI side discards what it gets back.
     */
    final Exchanger<String> exchanger;

    ChatFrame() {
        super("Simple chat client");

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        area = new JTextArea();
        field = new JTextField();
        exchanger = new Exchanger<String>();

        field.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String text = field.getText();
                if (text.trim().isEmpty()) {
                    return; // don't send empty messages
                }
                field.setText("");
                try {
                    // Waits at most one second so the event dispatch thread does not freeze when
                    // no thread is in readMessage, for example before the connection is made or
                    // after the client loop has ended.
                    exchanger.exchange(text, 1, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // this means user would need to retype their phrase
                    log.warn("interrupted before exchange", ex);
                } catch (TimeoutException ex) {
                    // Restoring the text lets the user simply press Enter again once a reader is
                    // waiting.
                    field.setText(text); // no client is reading: keep the phrase
                }
            }
        });

        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Selecting everything on click means typing replaces the initial "Type here"
                // hint, or whatever was left, in one step.
                field.selectAll();
            }
        });

        addComponents();

        // Set before pack, because pack sizes the window from its preferred size.
        this.setPreferredSize(new Dimension(600, 200));
        this.setLocationRelativeTo(null);
        this.pack();
    }

    private void addComponents() {
        Container pane = this.getContentPane();

        area.setEditable(false);
        area.setLineWrap(false);
        JScrollPane scrollPane = new JScrollPane(area);
        pane.add(scrollPane, BorderLayout.CENTER);

        field.setText("Type here");
        pane.add(field, BorderLayout.PAGE_END);
    }

    @Override
    public void showMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                area.append(message + '\n');
                // Moving the caret to the end of the document makes the scroll pane follow the
                // newest line.
                area.setCaretPosition(area.getDocument().getLength());

                // re-layout the viewport after appending text
                area.getParent().doLayout();
            }
        });
    }

    @Override
    public void showErrorMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The dialog is modal, so dispose runs only after the user dismisses it; dispose
                // then fires windowClosed, which SwingClient uses to interrupt the client thread.
                JOptionPane.showMessageDialog(ChatFrame.this, message);
                ChatFrame.this.dispose();
            }
        });
    }

    @Override
    public String readMessage() {
        try {
            // Blocks with no time limit until the Enter handler offers a phrase; interrupting this
            // thread, as the window listeners in SwingClient do, lands in the catch below.
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return null; // this will exit Client from loop
        }
    }

    @Override
    public void serverDisconnected() {
        // Going through the error dialog means a disconnect also disposes the window after the
        // user acknowledges it.
        showErrorMessage("Server disconnected");
    }
}
