/*
 * Receives both the isocket session events and the SOE login and close events, and only logs them.
 * Lifecycle steps log at info, read, process and write steps at debug, and failures at error
 * together with their throwable. It keeps the context it is given, but no method changes any
 * state.
 */
package cn.lanroren.soe.client.listener;

import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.soe.client.Context;
import cn.lanroren.soe.client.session.SoeSession;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoeSessionListener implements SoeListener, SessionListener {

    private static final Logger logger = LoggerFactory.getLogger(SoeSessionListener.class);

    private Context context;

    public SoeSessionListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Session<?> session) {
        logger.info("onCreate:{}", session.getSessionID());
    }

    @Override
    public void loginSuccess(SoeSession session) {
        // This event is logged by full name, while the other SOE events log the session id.
        logger.info("loginSuccess:{}", session.getFullName());
    }

    @Override
    public void loginFailed(SoeSession session) {
        logger.info("loginFailed:{}", session.getId());
    }

    /**
     * This closing and closed pair takes a SoeSession; the overloads further down take an isocket
     * Session, and the compiler picks between them by the argument's declared type.
     */
    @Override
    public void closing(SoeSession session) {
        logger.info("closing SoeSession:{}", session.getId());
    }

    @Override
    public void closed(SoeSession session) {
        logger.info("closed SoeSession:{}", session.getId());
    }

    @Override
    public void readComplete(Session<?> session, int readSize) {
        logger.debug("readComplete:{}", session.getSessionID());
    }

    @Override
    public void readFailed(Session<?> session, ByteBuffer byteBuffer, Throwable e) {
        // Passing the throwable after the value for the placeholder makes SLF4J log its stack
        // trace as well.
        logger.error("readFailed:{}", session.getSessionID(), e);
    }

    @Override
    public void beforeProcess(Session<?> session, Object msg) {
        logger.debug("beforeProcess:{}", session.getSessionID());
    }

    @Override
    public void afterProcess(Session<?> session, Object msg) {
        logger.debug("afterProcess:{}", session.getSessionID());
    }

    @Override
    public void processSuccess(Session<?> session, Object msg) {
        logger.debug("afterProcess:{}", session.getSessionID());
    }

    @Override
    public void processFailed(Session<?> session, Object msg, Throwable e) {
        logger.error("processFailed:{}", session.getSessionID(), e);
    }

    @Override
    public void writeFailed(Session<?> session, ByteBuffer byteBuffer, Throwable e) {
        logger.error("writeFailed:{}", session.getSessionID(), e);
    }

    @Override
    public void writeComplete(Session<?> session, int writeSize) {
        logger.debug("writeComplete:{}", session.getSessionID());
    }

    @Override
    public void writeWarn(Session<?> session, int cacheSize) {
        logger.debug("writeWarn:{},cacheSize:{}", session.getSessionID(), cacheSize);
    }

    @Override
    public void closing(Session<?> session) {
        logger.info("closing:{}", session.getSessionID());
    }

    @Override
    public void closed(Session<?> session) {

        logger.info("closed:{}", session.getSessionID());
    }


}
