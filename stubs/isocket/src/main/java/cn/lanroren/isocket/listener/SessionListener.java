/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.listener;

import cn.lanroren.isocket.session.Session;

import java.nio.ByteBuffer;

/**
 * Socket-level events of a session. This stand-in writes straight to the socket and holds no
 * write cache, so writeWarn never fires.
 */
public interface SessionListener {

    void onCreate(Session<?> session);

    void readComplete(Session<?> session, int readSize);

    void readFailed(Session<?> session, ByteBuffer byteBuffer, Throwable e);

    void beforeProcess(Session<?> session, Object msg);

    void afterProcess(Session<?> session, Object msg);

    void processSuccess(Session<?> session, Object msg);

    void processFailed(Session<?> session, Object msg, Throwable e);

    void writeFailed(Session<?> session, ByteBuffer byteBuffer, Throwable e);

    void writeComplete(Session<?> session, int writeSize);

    void writeWarn(Session<?> session, int cacheSize);

    void closing(Session<?> session);

    void closed(Session<?> session);

}
