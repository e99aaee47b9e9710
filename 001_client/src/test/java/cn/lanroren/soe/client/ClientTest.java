/*
 * Tests the client by starting a Consumer or Provider against a ServerSocket on loopback and
 * driving the other end by hand. login accepts the connection, sends the hello, checks the login
 * request and answers it. write and read frame each SoeObject themselves, and the peer and socket
 * fields carry the connection between the helpers and the test.
 */
package cn.lanroren.soe.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.lanroren.isocket.protocol.FixLengthBigBufferProtocol;
import cn.lanroren.soe.client.processor.SoeObjectProcessor;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.protocol.SoeProtocol;
import cn.lanroren.soe.client.provider.BaseService;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The client's jobs against a peer on loopback that plays the router's part of the wire format.
 */
public class ClientTest {

    private ServerSocket peer;
    private Socket socket;

    @After
    public void closePeer() throws IOException {
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void consumerLogsInWithItsIdAndPassword() throws Exception {
        Consumer consumer = login(new Consumer("127.0.0.1", listen(), (short) 7, "key7"), true);
        // The login reply is handled asynchronously, so the full name is polled for up to 5
        // seconds (50 × 100 ms); "7.3" is app id 7 with the sn 3 that login sent.
        for (int i = 0; i < 50 && consumer.getFullName() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("7.3", consumer.getFullName());
    }

    @Test(expected = EOFException.class)
    public void refusedLoginClosesTheConnection() throws Exception {
        login(new Consumer("127.0.0.1", listen(), (short) 7, "key7"), false);
        // After a refused login the client closes the connection, so readInt meets end of stream
        // and throws the expected EOFException.
        read();
    }

    @Test
    public void heartbeatCarriesTheFullName() throws Exception {
        login(new Consumer("127.0.0.1", listen(), (short) 7, "key7"), true);
        SoeObject heartbeat = read();
        assertEquals(Consts.FUNCID_HEARTBEAT_REQ, heartbeat.getFuncId());
        assertEquals("hi 7.3", heartbeat.getBodyAsString());
        // The sn 3 from the login reply is stamped as fromSn on the client's outgoing messages.
        assertEquals(3, heartbeat.getFromSn());
    }

    @Test(expected = EOFException.class)
    public void shutdownClosesTheConnectionAndStopsTheHeartbeat() throws Exception {
        // Threads named "Timer-" that existed before the two apps were built are removed, leaving
        // only the timers their construction started; each must end within 5 seconds of shutdown.
        Set<Thread> before = timerThreads();
        Consumer consumer = new Consumer("127.0.0.1", listen(), (short) 7, "key7");
        Provider provider = new Provider("127.0.0.1", peer.getLocalPort(), (short) -7, "key", "test-services.xml");
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        login(consumer, true).shutdown();
        provider.start();
        provider.shutdown();
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
        // The consumer's connection has been closed, so this read ends in EOFException.
        read();
    }

    @Test
    public void providerWithoutConfigDoesNotConnect() throws Exception {
        int port = listen();
        peer.close();
        // With nothing listening, a connection attempt would throw.
        Provider provider = new Provider("127.0.0.1", port, (short) -7, "key", null);
        provider.start();
        assertTrue(provider.getServices().isEmpty());
    }

    @Test
    public void servicesAreDispatchedByFuncId() throws Exception {
        Provider provider = new Provider("127.0.0.1", listen(), (short) -7, "key", "test-services.xml");
        provider.start();
        SoeObjectProcessor processor = new SoeObjectProcessor(provider);
        RecordingService.calls.clear();
        for (short funcId : new short[] {1, 1, 2, 2, 3, 99}) {
            // The session argument is null, so dispatch must work without one.
            processor.process(null, new SoeObject(funcId, "x"));
        }
        List<BaseService> calls = RecordingService.calls;
        // Six messages give four recorded calls: the first two share one service instance, the
        // next two are different instances, and the one checked carries the provider as its
        // context; which funcId reaches which class depends on test-services.xml.
        assertEquals(4, calls.size());
        assertSame(calls.get(0), calls.get(1));
        assertNotSame(calls.get(2), calls.get(3));
        assertSame(provider, calls.get(2).getContext());
    }

    @Test
    public void protocolKeepsEveryField() {
        SoeObject soeObject = new SoeObject((short) -101, "body");
        soeObject.setToId((short) -300);
        soeObject.setToSn((byte) 2);
        soeObject.setFromId((short) 400);
        soeObject.setFromSn((byte) -3);
        // 70000 is beyond the short range, so this checks that msgId travels in four bytes; the
        // negative ids and sn check sign handling.
        soeObject.setMsgId(70000);
        SoeProtocol protocol = new SoeProtocol();
        SoeObject decoded = (SoeObject) protocol.decode(protocol.encode(soeObject)).get(0);
        assertEquals(soeObject.getLogStr(), decoded.getLogStr());
        assertEquals(Consts.MESSAGE_TYPE_STRING, decoded.getType());
        assertArrayEquals(soeObject.getBody(), decoded.getBody());
    }

    /**
     * Records each instance that handled a call in a static list, which the dispatch test clears
     * first.
     */
    public static class RecordingService extends BaseService {

        static List<BaseService> calls = new ArrayList<>();

        public void call(SoeObject soeObject) {
            calls.add(this);
        }
    }

    /**
     * Has a call method but does not extend BaseService; a call to it would add a null to the
     * list.
     */
    public static class NotAService {

        public void call(SoeObject soeObject) {
            RecordingService.calls.add(null);
        }
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    private int listen() throws IOException {
        // Port 0 picks a free port; the backlog is 5 and the socket is bound to loopback only.
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        return peer.getLocalPort();
    }

    /**
     * Starts the app, says hello, checks its login request and answers it with sn 3.
     */
    private Consumer login(Consumer consumer, boolean status) throws Exception {
        consumer.start();
        socket = peer.accept();
        socket.setSoTimeout(15000);
        write(new SoeObject(Consts.FUNCID_LOGIN_HELLO, "123"));
        SoeObject req = read();
        assertEquals(Consts.FUNCID_LOGIN_REQ, req.getFuncId());
        assertEquals("{\"appId\":7,\"appKey\":\"key7\"}", req.getBodyAsString());
        write(new SoeObject(Consts.FUNCID_LOGIN_RESP, "{\"status\":" + status + ",\"sn\":3}"));
        return consumer;
    }

    private void write(SoeObject soeObject) throws IOException {
        Object frame = new FixLengthBigBufferProtocol().encode(new SoeProtocol().encode(soeObject));
        socket.getOutputStream().write(((ByteBuffer) frame).array());
    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes. A closed connection makes readInt
     * throw EOFException, and the 15-second timeout set in login turns a missing message into a
     * failure instead of a hang.
     */
    private SoeObject read() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return (SoeObject) new SoeProtocol().decode(ByteBuffer.wrap(frame)).get(0);
    }
}
