/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * One connection to a server.
 */
public class Client extends Endpoint {

    private final String host;
    private final int port;

    public Client(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void start() {
        startWorkers();
        try {
            open(SocketChannel.open(new InetSocketAddress(host, port)));
        } catch (IOException e) {
            throw new UncheckedIOException("can't connect to " + host + ":" + port, e);
        }
    }
}
