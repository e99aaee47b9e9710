package cn.lanroren.soe.client;

import cn.lanroren.isocket.Client;
import cn.lanroren.soe.client.callback.DefaultCallBack;
import cn.lanroren.soe.client.callback.SoeCallBack;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.provider.ServiceConfig;
import cn.lanroren.soe.client.session.SoeSession;
import cn.lanroren.soe.client.session.SoeSessionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What Consumer and Provider share: the connection settings, the logged-in session's full name,
 * the callbacks waiting for replies and the services.
 */
public abstract class Context {

    /**
     * How long a request waits for its reply, in milliseconds.
     */
    private static final long REPLY_TIMEOUT = 10000;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected String host;
    protected int port;
    protected short appId;
    protected String password;
    protected String configPath;
    protected Client client;

    private volatile String fullName;
    private AtomicInteger msgIds = new AtomicInteger();
    private Map<Integer, SoeCallBack> callBacks = new ConcurrentHashMap<>();
    private Map<Short, ServiceConfig> services = new ConcurrentHashMap<>();

    /**
     * Sends through the logged-in session, stamped with this app's id and sn so that a reply finds
     * its way back. Before login there is no session and the message is dropped.
     */
    public void send(SoeObject soeObject) {
        SoeSession soeSession = SoeSessionManager.get(fullName);
        if (soeSession == null) {
            logger.error("not logged in, dropped:{}", soeObject.getLogStr());
            return;
        }
        soeObject.setFromId(soeSession.getId());
        soeObject.setFromSn(soeSession.getSn());
        soeSession.write(soeObject);
    }

    /**
     * Sends a request to (appId, sn) and waits for its reply; sn 0 is any instance of that app.
     */
    public void send(short appId, byte sn, short funcId, byte type, Object data) {
        send(appId, sn, funcId, type, data, new DefaultCallBack());
    }

    /**
     * Sends a request and waits, at most REPLY_TIMEOUT, until its reply has been handed to
     * callBack.
     */
    public void send(short appId, byte sn, short funcId, byte type, Object data, SoeCallBack callBack) {
        SoeObject soeObject = newRequest(appId, sn, funcId, type, data);
        callBacks.put(soeObject.getMsgId(), callBack);
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (callBack) {
            send(soeObject);
            long left;
            while (!callBack.isDone() && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    callBack.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (!callBack.isDone()) {
            callBacks.remove(soeObject.getMsgId());
            logger.error("no reply:{}", soeObject.getLogStr());
        }
    }

    protected SoeObject newRequest(short appId, byte sn, short funcId, byte type, Object data) {
        SoeObject soeObject = new SoeObject(funcId, data);
        soeObject.setToId(appId);
        soeObject.setToSn(sn);
        soeObject.setType(type);
        soeObject.setMsgId(msgIds.incrementAndGet());
        return soeObject;
    }

    public void shutdown() {
        client.shutdown();
    }

    public short getAppId() {
        return appId;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Map<Integer, SoeCallBack> getCallBacks() {
        return callBacks;
    }

    public Map<Short, ServiceConfig> getServices() {
        return services;
    }
}
