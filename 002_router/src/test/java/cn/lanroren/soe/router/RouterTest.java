/*
 * Starts one Router for the whole class and drives it over real connections. Probe is a bare
 * client that queues every message the router sends, so a test writes a frame and takes the next
 * one as its answer. Consumer and Provider from the client library test forwarding end to end. App
 * lists go through the static console session; the router does not answer them, so tests follow
 * them with a request whose reply shows they were handled, or poll with await.
 */
package cn.lanroren.soe.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.lanroren.isocket.Client;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.FixLengthBigBufferProtocol;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.soe.client.Consts;
import cn.lanroren.soe.client.Consumer;
import cn.lanroren.soe.client.Provider;
import cn.lanroren.soe.client.callback.SoeCallBack;
import cn.lanroren.soe.client.listener.SoeSessionListener;
import cn.lanroren.soe.client.message.ServerLoginResp;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.protocol.SoeProtocol;
import cn.lanroren.soe.client.provider.BaseService;
import cn.lanroren.soe.router.session.SoeSessionManager;

import com.alibaba.fastjson.JSON;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The router's jobs, started as its main does on a free loopback port, with the client library as
 * the apps. Each test uses app ids of its own.
 */
public class RouterTest {

    private static final short CONSOLE_ID = 100;
    private static final String CONSOLE_KEY = "console-key";

    private static int port;
    private static Probe console;

    @BeforeClass
    public static void startRouter() throws Exception {
        // Binding port 0 and then closing the socket yields a free port for the router.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties properties = new Properties();
        properties.load(RouterTest.class.getResourceAsStream("/router.properties"));
        properties.setProperty("router.port", String.valueOf(port));
        new Router(properties).start();
        console = new Probe();
        // The console's id and key must match router.properties; every later console message goes
        // through this session.
        assertTrue(console.login(CONSOLE_ID, CONSOLE_KEY).status);
    }

    @Test
    public void eachConnectionGetsHello() throws Exception {
        // The Probe constructor has already waited for the first message, which must be the hello.
        assertEquals(Consts.FUNCID_LOGIN_HELLO, new Probe().hello.getFuncId());
    }

    @Test
    public void loginNeedsAKnownAppAndItsKey() throws Exception {
        putApps("[{appId:1,password:'k1'}]");
        Probe probe = new Probe();
        ServerLoginResp resp = probe.login(1, "k1");
        assertTrue(resp.status);
        assertNotNull(SoeSessionManager.get((short) 1, resp.sn));
        // The same connection may log in again; a wrong key and an app the list does not contain
        // are both refused.
        assertFalse(probe.login(1, "wrong").status);
        assertFalse(probe.login(2, "k1").status);
    }

    @Test
    public void heartbeatIsEchoed() throws Exception {
        // A heartbeat needs no login, and its body comes back unchanged.
        SoeObject resp = new Probe().ask(new SoeObject(Consts.FUNCID_HEARTBEAT_REQ, "hi 3.1"));
        assertEquals(Consts.FUNCID_HEARTBEAT_RESP, resp.getFuncId());
        assertEquals("hi 3.1", resp.getBodyAsString());
    }

    @Test
    public void reloadIsAnswered() throws Exception {
        SoeObject resp = new Probe().ask(new SoeObject(Consts.FUNCID_RELOAD_REQ, ""));
        assertEquals(Consts.FUNCID_RELOAD_RESP, resp.getFuncId());
        assertTrue(JSON.parseObject(resp.getBodyAsString(), ServerLoginResp.class).status);
    }

    @Test
    public void logoutClosesTheSession() throws Exception {
        putApps("[{appId:4,password:'k4'}]");
        Probe probe = new Probe();
        byte sn = probe.login(4, "k4").sn;
        assertNotNull(SoeSessionManager.get((short) 4, sn));
        probe.session.write(new SoeObject(Consts.FUNCID_LOGOUT_REQ, ""));
        // Logout has no answer, so the test polls until the session is no longer found.
        await(() -> SoeSessionManager.get((short) 4, sn) == null);
    }

    @Test
    public void onlyTheConsolePutsAppsAndTheBlacklist() throws Exception {
        Probe probe = new Probe();
        console.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTAPP_REQ, "{appId:5,password:'k5'}"));
        // PUTAPP takes one app object where PUTAPPS takes a list; with no answer, the login is
        // retried until it succeeds.
        await(() -> probe.login(5, "k5").status);
        console.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTBLACKLIST_REQ, "['127.0.0.1']"));
        await(() -> !probe.login(5, "k5").status);
        console.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTBLACKLIST_REQ, "[]"));
        await(() -> probe.login(5, "k5").status);

        // From a session that is not the console's, the same messages change nothing; its
        // messages are handled in order, so the heartbeat's answer comes after them.
        probe.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTAPPS_REQ, "[{appId:6,password:'k6'}]"));
        probe.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTBLACKLIST_REQ, "['127.0.0.1']"));
        probe.ask(new SoeObject(Consts.FUNCID_HEARTBEAT_REQ, ""));
        assertFalse(probe.login(6, "k6").status);
        assertTrue(probe.login(5, "k5").status);

        // The console's own heartbeat and logout are handled as any app's.
        Probe second = new Probe();
        // A second console login is accepted and gets its own sn.
        byte sn = second.login(CONSOLE_ID, CONSOLE_KEY).sn;
        assertEquals("hi", second.ask(new SoeObject(Consts.FUNCID_HEARTBEAT_REQ, "hi")).getBodyAsString());
        second.session.write(new SoeObject(Consts.FUNCID_LOGOUT_REQ, ""));
        await(() -> SoeSessionManager.get(CONSOLE_ID, sn) == null);
    }

    @Test
    public void requestsAndRepliesAreForwarded() throws Exception {
        putApps("[{appId:-10,password:'p',type:2},{appId:-11,password:'p',type:2},"
                + "{appId:10,password:'c',type:1,appAuthList:[{consumerAppId:10,serviceAppId:-10,serviceFuncIds:',1,'},"
                + "{consumerAppId:10,serviceAppId:-11}]}]");
        Provider provider = new Provider("127.0.0.1", port, (short) -10, "p", "echo-services.xml");
        provider.start();
        Consumer consumer = new Consumer("127.0.0.1", port, (short) 10, "c");
        consumer.start();
        // Logins complete asynchronously, so the test waits until both apps have full names.
        await(() -> provider.getFullName() != null && consumer.getFullName() != null);

        // The echo reply keeps the request's funcId, so the callback's string starts with 1, and
        // the body comes from EchoService.
        assertEquals("1 echo ping", call(consumer, -10, 1, "ping"));
        assertEquals("1 echo pong", call(consumer, -10, 1, "pong"));
        // funcId 2 is not in -10's list, so the router answers -102 with an empty body; -11 is
        // authorized but has no instance online, so its answer is -101.
        assertEquals("-102 ", call(consumer, -10, 2, "ping"));
        assertEquals("-101 ", call(consumer, -11, 1, "ping"));

        Probe target = new Probe();
        byte sn = target.login(10, "c").sn;
        // The push goes to the probe's own sn, and Context.send stamps the provider's id as
        // fromId, so the probe sees -10.
        provider.send((short) 10, sn, (short) 7, Consts.MESSAGE_TYPE_STRING, "push");
        SoeObject pushed = target.next();
        assertEquals("push", pushed.getBodyAsString());
        assertEquals(-10, pushed.getFromId());
        provider.shutdown();
        consumer.shutdown();
    }

    @Test
    public void checkAuthPassesProvidersAndListedFuncIds() throws Exception {
        // The targets are offline: -101 means authorized, -102 not.
        putApps("[{appId:-20,password:'p',type:2},{appId:-21,password:'p',type:2},{appId:-22,password:'p',type:2},"
                + "{appId:20,password:'c',type:1,appAuthList:[{consumerAppId:20,serviceAppId:-20,serviceFuncIds:''},"
                + "{consumerAppId:20,serviceAppId:-21,serviceFuncIds:',5,'}]}]");
        Probe consumer = new Probe();
        byte sn = consumer.login(20, "c").sn;
        // request sets no sender, so here the consumer's id and sn are added to check that the
        // reply is addressed back to them.
        SoeObject req = request(-20, 9);
        req.setFromId((short) 20);
        req.setFromSn(sn);
        SoeObject resp = consumer.ask(req);
        assertEquals(Consts.FUNCID_TOID_NOT_FOUND, resp.getFuncId());
        // The refusal keeps msgId 42 and comes back to 20.sn from -20, with the addresses swapped.
        assertEquals(42, resp.getMsgId());
        assertEquals(20, resp.getToId());
        assertEquals(sn, resp.getToSn());
        assertEquals(-20, resp.getFromId());
        assertEquals(Consts.FUNCID_TOID_NOT_FOUND, consumer.ask(request(-21, 5)).getFuncId());
        // -21 lists funcId 5 only, so 6 is refused; -22 has no entry for app 20 at all.
        assertEquals(Consts.FUNCID_TOID_NOT_AUTH, consumer.ask(request(-21, 6)).getFuncId());
        assertEquals(Consts.FUNCID_TOID_NOT_AUTH, consumer.ask(request(-22, 5)).getFuncId());
        Probe provider = new Probe();
        provider.login(-22, "p");
        // A provider calling app 22, which this test never registered, is not refused for
        // authorization; the target is simply not found.
        assertEquals(Consts.FUNCID_TOID_NOT_FOUND, provider.ask(request(22, 5)).getFuncId());
    }

    @Test
    public void snZeroFindsAnyLiveInstance() throws Exception {
        putApps("[{appId:30,password:'k'}]");
        Probe first = new Probe();
        Probe second = new Probe();
        byte firstSn = first.login(30, "k").sn;
        byte secondSn = second.login(30, "k").sn;
        // Sns are given to each app in sequence.
        assertEquals(firstSn + 1, secondSn);
        assertNotNull(SoeSessionManager.get((short) 30, (byte) 0));
        // An sn not yet given finds nothing.
        assertNull(SoeSessionManager.get((short) 30, (byte) (secondSn + 1)));
        first.client.shutdown();
        // get drops sessions whose connection has closed, so the first sn disappears once its
        // client shuts down, and sn 0 can then only find the second instance.
        await(() -> SoeSessionManager.get((short) 30, firstSn) == null);
        assertSame(SoeSessionManager.get((short) 30, secondSn), SoeSessionManager.get((short) 30, (byte) 0));
    }

    /**
     * Replies with the request's funcId and msgId, addressed back to the sender, so the consumer's
     * callback for that msgId receives it.
     */
    public static class EchoService extends BaseService {

        public void echo(SoeObject request) {
            SoeObject reply = request.makeResponse(request.getFuncId(), Consts.MESSAGE_TYPE_STRING, request.getMsgId());
            reply.setBody(("echo " + request.getBodyAsString()).getBytes(StandardCharsets.UTF_8));
            getContext().send(reply);
        }
    }

    /**
     * The reply's funcId and body, as the consumer's callback got it.
     */
    private static String call(Consumer consumer, int appId, int funcId, String data) {
        StringBuilder reply = new StringBuilder();
        consumer.send((short) appId, (byte) 0, (short) funcId, Consts.MESSAGE_TYPE_STRING, data, new SoeCallBack() {
            @Override
            protected boolean recv(SoeObject soeObject) {
                reply.append(soeObject.getFuncId()).append(' ').append(soeObject.getBodyAsString());
                return true;
            }
        });
        return reply.toString();
    }

    private static SoeObject request(int toId, int funcId) {
        SoeObject soeObject = new SoeObject((short) funcId, "x");
        soeObject.setToId((short) toId);
        // A fixed msgId of 42 lets the reply's msgId be checked; the sender fields stay 0 unless
        // the test sets them.
        soeObject.setMsgId(42);
        return soeObject;
    }

    /**
     * Sends an app list, as a JSON array, from the console session.
     */
    private static void putApps(String apps) throws Exception {
        console.session.write(new SoeObject(Consts.FUNCID_CONSOLE_PUTAPPS_REQ, apps));
        // The router does not answer; a console message that is not authorized is, after it.
        console.ask(request(0, 0));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls for up to 5 seconds, then asserts once more so that a timeout fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An app that reads each message the router sends it.
     */
    private static class Probe implements Processor<SoeObject> {

        /**
         * Filled by process as messages arrive and drained by next.
         */
        private final BlockingQueue<SoeObject> received = new LinkedBlockingQueue<>();
        private final Client client = new Client("127.0.0.1", port);
        private final SoeObject hello;
        /**
         * Set from the first message received; the constructor waits for the hello, so it is set
         * before ask is used.
         */
        private Session<SoeObject> session;

        Probe() throws Exception {
            client.addProtocol(new SoeProtocol());
            client.addProtocol(new FixLengthBigBufferProtocol());
            client.setProcessor(this);
            client.setSessionListener(new SoeSessionListener(null));
            client.start();
            // Blocks for up to 5 seconds until the hello arrives.
            hello = next();
        }

        @Override
        public boolean process(Session<SoeObject> session, SoeObject soeObject) {
            this.session = session;
            received.add(soeObject);
            return true;
        }

        SoeObject next() throws Exception {
            // A null means no message came within 5 seconds, and it fails the assertion.
            SoeObject soeObject = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(soeObject);
            return soeObject;
        }

        /**
         * Takes the next message as the answer, which holds only while the router sends this probe
         * nothing else in between.
         */
        SoeObject ask(SoeObject soeObject) throws Exception {
            session.write(soeObject);
            return next();
        }

        ServerLoginResp login(int appId, String appKey) {
            // Checked exceptions are wrapped so that login can be called inside the lambdas given
            // to await.
            try {
                String req = "{\"appId\":" + appId + ",\"appKey\":\"" + appKey + "\"}";
                return JSON.parseObject(ask(new SoeObject(Consts.FUNCID_LOGIN_REQ, req)).getBodyAsString(), ServerLoginResp.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
