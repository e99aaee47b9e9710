/*
 * Routes each decoded SoeObject that arrives on a connection. Function IDs -1 to -99 are handled
 * by the router itself. These cover login, logout, reload and heartbeat for any connection, plus
 * app-table and blacklist updates when the sender is the logged-in console at the configured IP.
 * All other IDs are forwarded to the session registered under the message's target app ID and sn,
 * but only after checkAuth approves the sender. appInfoMap ties these steps together: console puts
 * fill it, and both login and checkAuth read it.
 */
package cn.lanroren.soe.router.processor;

import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.soe.router.Consts;
import cn.lanroren.soe.router.Router;
import cn.lanroren.soe.router.message.AppAuth;
import cn.lanroren.soe.router.message.AppInfo;
import cn.lanroren.soe.router.message.ClientLoginReq;
import cn.lanroren.soe.router.message.ServerLoginResp;
import cn.lanroren.soe.router.protocol.SoeObject;
import cn.lanroren.soe.router.session.SoeSession;
import cn.lanroren.soe.router.session.SoeSessionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoeObjectProcessor implements Processor<SoeObject> {

    private static Logger logger = LoggerFactory.getLogger(SoeObjectProcessor.class);

    /**
     * Supplies the console ID, key and IP, and holds the blacklist that login checks.
     */
    private Router router;

    /**
     * Anonymous TypeReference subclasses capture the full generic types once, so fastjson can
     * parse console bodies into List<AppInfo>, AppInfo and Set<String>.
     */
    private Type appInfoListType = new TypeReference<List<AppInfo>>() {
    }.getType();
    private Type appInfoType = new TypeReference<AppInfo>() {
    }.getType();

    private Type blackListType = new TypeReference<Set<String>>() {
    }.getType();

    /**
     * Registered apps keyed by appId. Only the constructor and console puts write it, and they
     * overwrite by appId and never remove an entry.
     */
    private Map<Short, AppInfo> appInfoMap = new HashMap<>();

    public SoeObjectProcessor(Router router) {
        this.router = router;
        // Seeds a console entry so the console can log in with the configured ID and key before
        // any apps are pushed. The entry has no type and no auth list, so unless it is replaced,
        // checkAuth refuses its forwards.
        AppInfo appInfo = new AppInfo();
        appInfo.appId = router.getConsoleId();
        appInfo.password = router.getConsoleKey();
        appInfoMap.put(appInfo.appId, appInfo);
    }

    @Override
    public boolean process(Session<SoeObject> session, SoeObject soeObject) {

        Short toId = soeObject.getToId();
        Byte toSn = soeObject.getToSn();
        Short funcId = soeObject.getFuncId();
        // May be null when no SoeSession is attached. Inner messages such as login are still
        // handled, but forwarding returns false.
        SoeSession fromSoeSession = (SoeSession) session.getAttachment();

        if (isInnerMessage(funcId)) { // 内部消息处理
            // Console handling needs an attached SoeSession whose ID equals the console ID and
            // whose remote IP matches the configured one. Otherwise the same funcId goes to the
            // ordinary inner handler.
            if (fromSoeSession != null && isConsoleSession(fromSoeSession)) {   //控制台消息
                processConsoleMessage(soeObject, session);
            } else {
                processInnerMessage(soeObject, session);
            }

        } else { // 正常消息转发
            if (fromSoeSession == null) {
                logger.error("fromSoeSession is null.checkSession attachment.sessionId:{}", session.getSessionID());
                return false;
            }

            Short fromId = fromSoeSession.getId();

            //检查授权
            boolean authOk = checkAuth(fromId, toId, funcId);
            // Authorization is checked before the target lookup, so an unauthorized sender gets
            // NOT_AUTH even when the target is offline.
            if (!authOk) {
                logger.error("not authorized. fromId:{},toId:{},funcId:{}.", fromId, toId, funcId);
                SoeObject respSoeObject = soeObject.makeResponse(Consts.FUNCID_TOID_NOT_AUTH, Consts.MESSAGE_TYPE_STRING, soeObject.getMsgId());
                fromSoeSession.write(respSoeObject);
                return false;
            }

            // Targets are addressed by app ID plus sn, so a message reaches one specific logged-in
            // instance of that app.
            SoeSession toSoeSession = SoeSessionManager.get(toId, toSn);
            if (toSoeSession == null) {
                logger.error("toSoeSession is null.toId:{}", toId);
                SoeObject respSoeObject = soeObject.makeResponse(Consts.FUNCID_TOID_NOT_FOUND, Consts.MESSAGE_TYPE_STRING, soeObject.getMsgId());
                fromSoeSession.write(respSoeObject);
                return false;
            }

            toSoeSession.write(soeObject);

        }

        return true;
    }

    //是否是控制台登录
    private boolean isConsoleSession(SoeSession soeSession) {
        if (!Objects.equals(soeSession.getId(), router.getConsoleId())) {
            return false;
        }
        if (soeSession.getSession().getRemoteAddress() == null) {
            return false;
        }

        if (matchesConsoleIp(soeSession.getSession().getRemoteAddress())) {
            return true;
        }
        return false;
    }

    private boolean matchesConsoleIp(Object remoteAddress) {
        // With no console IP configured this returns false, so no session can use the console
        // functions.
        String consoleIp = router.getConsoleIp();
        if (consoleIp == null || !(remoteAddress instanceof InetSocketAddress)) {
            return false;
        }
        InetSocketAddress address = (InetSocketAddress) remoteAddress;
        if (address.getAddress() != null && consoleIp.equals(address.getAddress().getHostAddress())) {
            return true;
        }
        return consoleIp.equals(address.getHostString());
    }

    //处理来自控制台的消息
    private void processConsoleMessage(SoeObject soeObject, Session<SoeObject> session) {
        // Puts merge into appInfoMap by appId and send no reply. For example, PUTAPPS carrying
        // apps 3 and -2 replaces those two entries and leaves every other entry in place.
        Short funcId = soeObject.getFuncId();
        String body = soeObject.getBodyAsString();
        if (funcId == Consts.FUNCID_CONSOLE_PUTAPPS_REQ) {
            logger.info("put apps.");
            List<AppInfo> appInfoList = JSON.parseObject(body, appInfoListType);
            for (AppInfo appInfo : appInfoList) {
                appInfoMap.put(appInfo.appId, appInfo);
            }
        } else if (funcId == Consts.FUNCID_CONSOLE_PUTAPP_REQ) {
            logger.info("put app.");
            AppInfo appInfo = JSON.parseObject(body, appInfoType);
            appInfoMap.put(appInfo.appId, appInfo);
        } else if (funcId == Consts.FUNCID_CONSOLE_PUTBLACKLIST_REQ) {
            logger.info("put blacklist.");
            Set<String> blackList = JSON.parseObject(body, blackListType);
            router.setBlackList(blackList);
        } else {
            // Any other funcId, including the console's own login and heartbeat, falls through to
            // the ordinary inner handler.
            processInnerMessage(soeObject, session);
        }

    }

    private void processInnerMessage(SoeObject soeObject, Session<SoeObject> session) {
        Short funcId = soeObject.getFuncId();
        // The body is decoded as UTF-8 here. A funcId with no branch below, such as
        // FUNCID_LOGIN_HELLO, is ignored and gets no reply.
        String body = new String(soeObject.getBody(), StandardCharsets.UTF_8);

        if (funcId == Consts.FUNCID_LOGIN_REQ) {
            ServerLoginResp respBody = login(body, session);
            SoeObject respSoeObject = new SoeObject(Consts.FUNCID_LOGIN_RESP, respBody);
            session.write(respSoeObject);
        } else if (funcId == Consts.FUNCID_LOGOUT_REQ) {
            SoeSession soeSession = (SoeSession) session.getAttachment();
            SoeSessionManager.close(soeSession);
        } else if (funcId == Consts.FUNCID_RELOAD_REQ) {
            // Reload answers with status true, empty host and app lists, and sn left at 0.
            ServerLoginResp respBody = reload(session);
            SoeObject respSoeObject = new SoeObject(Consts.FUNCID_RELOAD_RESP, respBody);
            session.write(respSoeObject);
        } else if (funcId == Consts.FUNCID_HEARTBEAT_REQ) {
            SoeObject respSoeObject = new SoeObject(Consts.FUNCID_HEARTBEAT_RESP, body);
            session.write(respSoeObject);
        }

    }

    private ServerLoginResp reload(Session<SoeObject> session) {
        ServerLoginResp resp = new ServerLoginResp();
        resp.status = true;
        resp.backupHost = new ArrayList<>();
        resp.appInfos = new ArrayList<>();
        return resp;
    }

    /**
     * Rejects the login when appId is unknown, appKey differs from the stored password, or the
     * peer's textual IP is in the blacklist. Otherwise it takes a new sn for that appId and builds
     * an authed SoeSession with that ID and sn. It then registers that session, so process can
     * later route to it by app ID and sn.
     */
    private ServerLoginResp login(String body, Session<SoeObject> session) {
        ClientLoginReq req = JSON.parseObject(body, ClientLoginReq.class);
        ServerLoginResp resp = new ServerLoginResp();
        resp.status = true;
        AppInfo appInfo = appInfoMap.get(req.appId);
        if (appInfo == null || !appInfo.password.equals(req.appKey)
                || router.getBlackList().contains(session.getRemoteAddress().getAddress().getHostAddress())) {
            resp.status = false;
            return resp;
        }
        resp.backupHost = new ArrayList<>();
        resp.appInfos = new ArrayList<>();
        if (resp.status) {
            byte sn = SoeSessionManager.getNewSn(req.appId);
            resp.sn = sn;
            SoeSession soeSession = new SoeSession(session);
            soeSession.setId(req.appId);
            soeSession.setSn(sn);
            soeSession.setAuthed(true);

            SoeSessionManager.put(soeSession);
        }

        return resp;
    }

    private boolean isInnerMessage(Short funcId) {
        //-100 ~ -1
        if (funcId > -100 && funcId < 0) {
            // Only -1 to -99 count as inner, so -100, -101, -102, zero and positive IDs take the
            // forwarding path. For example, -50 (console put apps) is inner.
            return true;
        }
        return false;
    }

    /**
     * A provider sender always passes. Any other sender must be registered, and so must the
     * target. The sender's auth list also needs an entry for this consumer/service pair whose
     * function list allows funcId; entries for other pairs are skipped.
     */
    private boolean checkAuth(Short fromId, Short toId, Short funcId) {
        AppInfo fromAppInfo = appInfoMap.get(fromId);
        if (fromAppInfo != null && fromAppInfo.type != null && fromAppInfo.type == Consts.APP_TYPE_PROVIDER) {
            logger.debug("provider pass.");
            return true;
        }

        AppInfo toAppInfo = appInfoMap.get(toId);

        if (fromAppInfo == null || toAppInfo == null) {
            logger.error("fromAppInfo == null or toAppInfo == null");
            return false;
        }

        if (fromAppInfo.appAuthList == null) {
            return false;
        }

        for (AppAuth appAuth : fromAppInfo.appAuthList) {
            if (!appAuth.consumerAppId.equals(fromId)) {
                continue;
            }
            if (!appAuth.serviceAppId.equals(toId)) {
                continue;
            }
            // Function lists are matched as comma-wrapped text, and a null or empty list allows
            // every function. For example, in ",-1,-2," funcId -2 finds ",-2," and passes, while
            // -20 would need ",-20,".
            if (appAuth.serviceFuncIds == null || appAuth.serviceFuncIds.isEmpty() || appAuth.serviceFuncIds.contains("," + funcId + ",")) {
                return true;
            }
        }

        return false;
    }

}
