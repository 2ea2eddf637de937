/*
 * Stand-in for the chat server that nts.chat.client.Client is made for: no part of the client.
 * Start it with "java stubs/ChatServer.java [PORT]" (6741 by default).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small chat server speaking UTF-8 lines, each ended by a newline. Each line a client sends goes to
 * every connected client, prefixed with the sender's address; "/welcome" is answered with a greeting to
 * that client alone, and "/bye" (in any case) closes that client's connection.
 */
public class ChatServer implements Runnable {
    private final ServerSocket serverSocket;
    private final List<Writer> clients = new CopyOnWriteArrayList<Writer>();

    /**
     * Create new server listening on given port, or on a free one when it is 0
     */
    public ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accept clients, each served on its own thread, until the server is closed.
     */
    @Override
    public void run() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException ex) {
                return; // server closed
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        String sender = socket.getRemoteSocketAddress().toString();
        Writer out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null && !line.equalsIgnoreCase("/bye")) {
                if (line.equals("/welcome")) {
                    send(out, "Welcome! " + clients.size() + " client(s) connected");
                } else {
                    for (Writer client : clients) {
                        send(client, sender + ": " + line);
                    }
                }
            }
        } catch (IOException ex) {
            // the client dropped: forget it
        } finally {
            clients.remove(out);
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    private static void send(Writer client, String line) {
        synchronized (client) {
            try {
                client.write(line + "\n");
                client.flush();
            } catch (IOException ex) {
                // that client's own thread forgets it
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 6741).run();
    }
}
