/*
 * Connects to a chat server with Netty 3 NIO, sends each line read from a UserInterface with a
 * newline appended, and passes every line received back to the same interface. start blocks its
 * caller. It connects within a ten-second limit, sends "/welcome", then loops on user input until
 * the interface returns null or the user types "/bye". Finally it closes the channel and releases
 * the thread pools. Incoming bytes are split on line delimiters and decoded as UTF-8 before
 * ClientHandler sees them on Netty worker threads, alongside the reading loop. main builds a
 * client with the default ConsoleInterface from a host argument and an optional port.
 */
package nts.chat.client;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple command-line chat client.
 */
public class Client {
    private static final Logger log = LoggerFactory.getLogger(Client.class);

    /**
     * In milliseconds, as awaitUninterruptibly(long) expects.
     */
    private static final long CONNECT_TIMEOUT = 10000;


    final UserInterface userInterface;

    /**
     * Create new client which uses console interface by default
     */
    public Client() {
       this.userInterface = new ConsoleInterface();
    }

    /**
     * Create new client which uses given user interface
     */
    public Client(UserInterface userInterface) {
        this.userInterface = userInterface;
    }

    /**
     * Start the client : connect to server and send user input to it. When the user interface returns
     * no message or the user enters "/bye", the client disconnects and this method returns.
     *
     * @param serverAddress
     *            address of the chat server
     */
    void start(SocketAddress serverAddress) {

        Executor bossExecutor = Executors.newCachedThreadPool();
        Executor workerExecutor = Executors.newFixedThreadPool(2);

        ChannelFactory channelFactory = new NioClientSocketChannelFactory(bossExecutor,
                workerExecutor);

        ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new ClientPipelineFactory());

        ChannelFuture future = bootstrap.connect(serverAddress);
        // Returns false if the ten seconds run out; isSuccess then separates a finished failure
        // from a real connection.
        boolean connected = future.awaitUninterruptibly(CONNECT_TIMEOUT);

        if (connected && future.isSuccess()) {
            Channel channel = future.getChannel();

            channel.write("/welcome\n");

            while (true) {
                String line = userInterface.readMessage();
                if (line == null) break;
                // Waiting for each write makes sure the line, including "/bye", is flushed before
                // the loop reads again or waits for closure.
                channel.write(line + "\n").awaitUninterruptibly();
                // Compared after toLowerCase, so "/BYE" or "/Bye" also ends the session.
                if (line.toLowerCase().equals("/bye")) {
                    // Waits with no limit for the server to close the connection after the
                    // goodbye.
                    channel.getCloseFuture().awaitUninterruptibly();
                    break;
                }
            }

            // Needed on the null-input path, where the channel is still open; releasing external
            // resources shuts down the boss and worker executors so their threads end.
            channel.close().awaitUninterruptibly();
            bootstrap.releaseExternalResources();

        } else {
            // On a timeout the future is not done and getCause returns null, so only the message
            // carries information.
            log.error("Error connecting: ", future.getCause());
            bootstrap.releaseExternalResources();
        }

    }

    class ClientPipelineFactory implements ChannelPipelineFactory {
        /**
         * One handler instance is shared by every pipeline built here; it keeps no state of its
         * own and only forwards to userInterface.
         */
        ClientHandler handler = new ClientHandler();

        @Override
        public ChannelPipeline getPipeline() {
            ChannelPipeline pipeline = Channels.pipeline();
            // Frames may be at most 8192 bytes; a longer line without a delimiter raises an
            // exception that reaches exceptionCaught. Delimiters are stripped, which is why
            // ChatFrame appends '\n' itself.
            pipeline.addLast("framer", new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter())); // delimit output per-line
            pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8)); // convert each line into string
            // The encoder acts only on outgoing writes, such as the strings written in start,
            // while the decoders act only on incoming data.
            pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8)); // convert strings back
            pipeline.addLast("handler", handler); // the actual handler
            return pipeline;
        }
    }

    class ClientHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            // The cast holds because StringDecoder runs earlier in the pipeline.
            userInterface.showMessage((String) e.getMessage());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            // With ChatFrame as the interface, this shows a dialog and then disposes the window.
            userInterface.showErrorMessage("Error: " + e.getCause());
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            userInterface.serverDisconnected(); // also when the server goes away first
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("please specify hostname of the server");
            return;
        }

        String hostname = args[0];
        int port = 6741;
        // The port is read only when exactly two arguments are given; for example "host 7000 x"
        // keeps 6741, and a non-numeric port silently keeps the default too.
        if (args.length == 2) {
            try {
                port = Integer.parseInt(args[1]);
            } catch (Exception e) {
                // ignore exception
            }

        }
        SocketAddress serverAddress = new InetSocketAddress(hostname, port);

        Client client = new Client();
        client.start(serverAddress);
    }
}
