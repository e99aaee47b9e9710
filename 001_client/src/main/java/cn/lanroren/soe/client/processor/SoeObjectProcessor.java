/*
 * Dispatches each decoded SoeObject for a Context. Function ids from -1 to -99 are handled here as
 * the login handshake, heartbeat and reload. For a Consumer any other message completes the
 * callback registered under its message id; for other contexts it runs the ServiceConfig
 * registered for its function id. Login ends by wrapping the connection in an authenticated
 * SoeSession, copying its full name to the context and registering it with SoeSessionManager.
 */
package cn.lanroren.soe.client.processor;

import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;
import cn.lanroren.soe.client.Consts;
import cn.lanroren.soe.client.Consumer;
import cn.lanroren.soe.client.Context;
import cn.lanroren.soe.client.callback.SoeCallBack;
import cn.lanroren.soe.client.message.ClientLoginReq;
import cn.lanroren.soe.client.message.ServerLoginResp;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.provider.ServiceConfig;
import cn.lanroren.soe.client.session.SoeSession;
import cn.lanroren.soe.client.session.SoeSessionManager;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoeObjectProcessor implements Processor<SoeObject> {

    private static Logger logger = LoggerFactory.getLogger(SoeObjectProcessor.class);

    private Context context;

    public SoeObjectProcessor(Context context) {
        this.context = context;
    }

    @Override
    public boolean process(Session<SoeObject> session, SoeObject soeObject) {
        Short funcId = soeObject.getFuncId();
        // Inner ids are checked first, so a provider never looks up a service for a handshake or
        // heartbeat id.
        if (isInnerMessage(funcId)) {
            processInnerMessage(soeObject, session);
        } else if (context instanceof Consumer) {
            //callBack
            SoeCallBack callBack = context.getCallBacks().get(soeObject.getMsgId());
            // The entry is removed before doRecv, so a later response with the same message id
            // finds no callback and is dropped.
            if (callBack != null) {
                context.getCallBacks().remove(soeObject.getMsgId());
                callBack.doRecv(soeObject);
                // notifyAll must hold the callback's monitor or it throws
                // IllegalMonitorStateException; it wakes any thread waiting on that callback
                // object.
                synchronized (callBack) {
                    callBack.notifyAll();
                }
            }
        } else {
            ServiceConfig serviceConfig = context.getServices().get(soeObject.getFuncId());
            if (serviceConfig != null) {
                serviceConfig.doService(soeObject, context);
            } else {
                logger.error("unknown info:" + soeObject.getLogStr());
            }
        }
        // Always true, even for unknown ids and for a failed login.
        return true;
    }

    /**
     * funcId in {@link Consts}
     */
    private void processInnerMessage(SoeObject soeObject, Session<SoeObject> session) {
        Short funcId = soeObject.getFuncId();
        // The body is decoded as UTF-8 text once, for logging and for parsing the login response
        // JSON.
        String body = new String(soeObject.getBody(), StandardCharsets.UTF_8);

        logger.debug("funcId:{} body:{}", funcId, body);

        // The server's hello starts the login: the app id and password go back as JSON under
        // LOGIN_REQ on the same session.
        if (funcId == Consts.FUNCID_LOGIN_HELLO) {
            ClientLoginReq req = new ClientLoginReq();
            req.appId = context.getAppId();
            req.appKey = context.getPassword();
            String reqStr = JSON.toJSONString(req);
            SoeObject reqSoeObject = new SoeObject(Consts.FUNCID_LOGIN_REQ, reqStr);
            session.write(reqSoeObject);
        } else if (funcId == Consts.FUNCID_LOGIN_RESP) {
            ServerLoginResp resp = JSON.parseObject(body, ServerLoginResp.class);
            // A null parse result or status false closes the connection, and no session is
            // registered.
            if (resp == null || !resp.status) {
                logger.info("login false.");
                SessionManager.close(session);
                return;
            }
            // The authenticated session takes the context's app id and the server-assigned sn; its
            // full name is copied to the context for later heartbeats.
            SoeSession soeSession = new SoeSession(session);
            soeSession.setId(context.getAppId());
            soeSession.setSn(resp.sn);
            soeSession.setAuthed(true);
            context.setFullName(soeSession.getFullName());
            SoeSessionManager.put(soeSession);
        } else if (funcId == Consts.FUNCID_HEARTBEAT_RESP) {
            logger.info(body);
        } else if (funcId == Consts.FUNCID_RELOAD_RESP) {
            reload(session);
        }
    }

    private ServerLoginResp reload(Session<SoeObject> session) {
        ServerLoginResp resp = new ServerLoginResp();
        resp.status = true;
        resp.backupHost = new ArrayList<>();
        resp.appInfos = new ArrayList<>();
        return resp;
    }

    private boolean isInnerMessage(Short funcId) {
        // Covers -1 to -99: heartbeat -8 and console -50 are inner, while -100, -101, zero and
        // positive ids are not.
        if (funcId > -100 && funcId < 0) {
            return true;
        }
        return false;
    }


}
