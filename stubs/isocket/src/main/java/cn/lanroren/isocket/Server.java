/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a port; each accepted connection becomes a session.
 */
public class Server extends Endpoint {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    private final int port;
    private ServerSocketChannel serverChannel;

    public Server(int port) {
        this.port = port;
    }

    /**
     * The accepting thread is not a daemon, so it keeps a server's program running.
     */
    @Override
    public void start() {
        startWorkers();
        try {
            serverChannel = ServerSocketChannel.open().bind(new InetSocketAddress(port));
        } catch (IOException e) {
            throw new UncheckedIOException("can't listen on port " + port, e);
        }
        new Thread(this::accept, "isocket-accept-" + port).start();
    }

    private void accept() {
        try {
            while (true) {
                open(serverChannel.accept());
            }
        } catch (IOException e) {
            if (serverChannel.isOpen()) {
                logger.error("accept failed.", e);
            }
        }
    }

    @Override
    public void shutdown() {
        try {
            serverChannel.close();
        } catch (IOException e) {
            logger.error("close failed.", e);
        }
        super.shutdown();
    }
}
