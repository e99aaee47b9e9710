/*
 * Implements both the socket-level SessionListener and the router-level SoeListener, so one object
 * receives events for raw connections and for logged-in SoeSessions. Apart from onCreate, every
 * callback only logs. Lifecycle events go at info, read, process and write failures at error with
 * the throwable attached, and routine completions at debug.
 */
package cn.lanroren.soe.router.listener;

import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.soe.router.Consts;
import cn.lanroren.soe.router.protocol.SoeObject;
import cn.lanroren.soe.router.session.SoeSession;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoeSessionListener implements SoeListener, SessionListener {

    private static final Logger logger = LoggerFactory.getLogger(SoeSessionListener.class);

    @Override
    public void onCreate(Session<?> session) {
        logger.info("onCreate:{}", session.getSessionID());
        // A new connection is greeted at once with a FUNCID_LOGIN_HELLO message; this is the only
        // callback here that writes to the peer.
        SoeObject soeObject = new SoeObject(Consts.FUNCID_LOGIN_HELLO, "123");
        session.write(soeObject);
    }

    @Override
    public void loginSuccess(SoeSession soeSession) {
        logger.info("loginSuccess:{}", soeSession.getFullName());
    }

    @Override
    public void loginFailed(SoeSession soeSession) {
        logger.info("loginFailed:{}", soeSession.getId());
    }

    @Override
    public void closing(SoeSession soeSession) {
        logger.info("closing SoeSession:{}", soeSession.getId());
    }

    @Override
    public void closed(SoeSession soeSession) {
        logger.info("closed SoeSession:{}", soeSession.getId());
    }

    @Override
    public void readComplete(Session<?> session, int readSize) {
        logger.debug("readComplete:{}", session.getSessionID());
    }

    @Override
    public void readFailed(Session<?> session, ByteBuffer byteBuffer, Throwable e) {
        // Because e is the last argument and no placeholder is left for it, SLF4J logs it as a
        // stack trace.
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
        // The cacheSize passed in by the socket layer is logged at debug level only, so these
        // warnings stay hidden unless debug logging is on.
        logger.debug("writeWarn:{},cacheSize:{}", session.getSessionID(), cacheSize);
    }

    /**
     * closing and closed are overloaded. These Session versions come from SessionListener and the
     * SoeSession versions above come from SoeListener; Java picks between them by the argument's
     * static type.
     */
    @Override
    public void closing(Session<?> session) {
        logger.info("closing:{}", session.getSessionID());
    }

    @Override
    public void closed(Session<?> session) {
        logger.info("closed:{}", session.getSessionID());
    }

}
