/*
 * Client role that sends requests and gets answers through callbacks. start first arms a heartbeat
 * timer, then builds an isocket Client with the SOE and fixed-length protocols, the shared
 * processor and the session listener, and starts it. Each heartbeat carries the full name that the
 * processor sets on the context after login.
 */
package cn.lanroren.soe.client;

import cn.lanroren.isocket.Client;
import cn.lanroren.isocket.protocol.FixLengthBigBufferProtocol;
import cn.lanroren.soe.client.listener.SoeSessionListener;
import cn.lanroren.soe.client.processor.SoeObjectProcessor;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.protocol.SoeProtocol;

import java.util.Timer;
import java.util.TimerTask;

public class Consumer extends Context {

    private Timer timer = new Timer();

    public Consumer(String host, int port, short appId, String password) {
        this.host = host;
        this.port = port;
        this.appId = appId;
        this.password = password;
    }

    public void start() {
        // The first heartbeat fires 10 s after start and then every 10 s, on the timer's own
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Consumer.this.heartBeat();
            }
        }, 10000, 10000);
        this.client = new Client(host, port);
        this.client.addProtocol(new SoeProtocol());
        this.client.addProtocol(new FixLengthBigBufferProtocol());
        this.client.setProcessor(new SoeObjectProcessor(this));
        this.client.setSessionListener(new SoeSessionListener(this));
        this.client.setThreadNumber(5);
        this.client.start();
    }

    private void heartBeat() {
        SoeObject soeObject = new SoeObject(Consts.FUNCID_HEARTBEAT_REQ, "hi " + this.getFullName());
        logger.debug("send heartbeat.");
        this.send(soeObject);
    }

    @Override
    public void shutdown() {
        // The thread of a Timer made with new Timer() is not a daemon, so it must be cancelled for
        // the JVM to exit.
        timer.cancel();
        super.shutdown();
    }

}
