package nts.chat.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This is a simple implementation of console-based UI for the chat client.
 */
class ConsoleInterface implements UserInterface {
    /**
     * One reader serves every call, so any input it has already buffered carries over to the next
     * readMessage instead of being lost.
     */
    private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    @Override
    public void showMessage(String message) {
        System.out.println(message);
    }

    @Override
    public void showErrorMessage(String message) {
        System.err.println(message);
    }

    @Override
    public String readMessage() {
        try {
            return reader.readLine(); // null at the end of input
        } catch (IOException ex) {
            return null; // this will exit Client from loop
        }
    }

    @Override
    public void serverDisconnected() {
        System.out.println("Server disconnected");
    }
}
