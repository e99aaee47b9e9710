/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.session;

import cn.lanroren.isocket.Endpoint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection of a Client or Server, read on a thread of its own.
 */
public class Session<T> {

    private static final AtomicLong ids = new AtomicLong();

    private final long sessionID = ids.incrementAndGet();
    private final Endpoint context;
    private final SocketChannel channel;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile Object attachment;

    public Session(Endpoint context, SocketChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    public long getSessionID() {
        return sessionID;
    }

    /**
     * Encodes msg through the protocols and writes it whole; a failure is told to the listener.
     */
    public void write(Object msg) {
        ByteBuffer buffer = null;
        try {
            buffer = context.encode(msg);
            int size = buffer.remaining();
            synchronized (channel) {
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
            context.getSessionListener().writeComplete(this, size);
        } catch (Exception e) {
            context.getSessionListener().writeFailed(this, buffer, e);
        }
    }

    /**
     * Reads until the connection ends, handing each whole message to the workers. The buffer grows
     * when a frame does not fit in it.
     */
    public void read() {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        try {
            int size;
            while ((size = channel.read(buffer)) >= 0) {
                context.getSessionListener().readComplete(this, size);
                buffer.flip();
                for (Object msg : context.decode(buffer)) {
                    context.process(this, msg);
                }
                buffer.compact();
                if (!buffer.hasRemaining()) {
                    buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.flip());
                }
            }
        } catch (Exception e) {
            if (!closed.get()) {
                context.getSessionListener().readFailed(this, buffer, e);
            }
        }
        close();
    }

    void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        context.getSessionListener().closing(this);
        try {
            channel.close();
        } catch (IOException e) {
            // already gone
        }
        context.remove(this);
        context.getSessionListener().closed(this);
    }

    public boolean isClosed() {
        return closed.get();
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Endpoint getContext() {
        return context;
    }

    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) channel.socket().getRemoteSocketAddress();
    }
}
