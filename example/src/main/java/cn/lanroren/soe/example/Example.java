/*
 * Logs in a console client, sends it the text of the apps.json resource as a PUTAPPS request, then
 * starts the provider and a second consumer and waits until both are logged in. Each request the
 * caller sends gets its own Printer, which writes out the reply. The order matters: the app list
 * goes in first, each client must finish its login before it sends, and all three clients are shut
 * down at the end in reverse order of start.
 */
package cn.lanroren.soe.example;

import cn.lanroren.soe.client.Consts;
import cn.lanroren.soe.client.Consumer;
import cn.lanroren.soe.client.Context;
import cn.lanroren.soe.client.Provider;
import cn.lanroren.soe.client.callback.SoeCallBack;
import cn.lanroren.soe.client.protocol.SoeObject;

import java.nio.charset.StandardCharsets;

/**
 * Against a router running with its shipped settings: the console puts the apps of apps.json, a
 * provider serves GreetService, and a consumer calls it twice, then calls a funcId it is not
 * authorized for.
 */
public class Example {

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 9527;
    private static final short CONSOLE_ID = 100;
    private static final String CONSOLE_KEY = "console-key";

    /**
     * The caller addresses the provider by this same id in each send, so the two values must stay
     * equal.
     */
    private static final short GREETER_ID = -1;
    private static final short FUNCID_GREET = 1;
    private static final short FUNCID_NOT_AUTHORIZED = 2;

    public static void main(String[] args) {
        try {
            run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run() throws Exception {
        Consumer console = new Consumer(HOST, PORT, CONSOLE_ID, CONSOLE_KEY);
        console.start();
        // The console must be logged in before its PUTAPPS request goes out; awaitLogin throws if
        // that takes too long.
        awaitLogin(console);
        String apps = new String(Example.class.getResourceAsStream("/apps.json").readAllBytes(), StandardCharsets.UTF_8);
        console.send(new SoeObject(Consts.FUNCID_CONSOLE_PUTAPPS_REQ, apps));
        // The router does not answer PUTAPPS: give it time to take the list before the apps log in.
        Thread.sleep(1000);

        Provider greeter = new Provider(HOST, PORT, GREETER_ID, "greeter-key", "services.xml");
        greeter.start();
        // The literal 1 is an int, so it is cast to match the short app id the constructor takes.
        Consumer caller = new Consumer(HOST, PORT, (short) 1, "caller-key");
        caller.start();
        // Both clients are started before either is awaited, so their two logins run at the same
        // time instead of one after the other.
        awaitLogin(greeter);
        awaitLogin(caller);

        caller.send(GREETER_ID, (byte) 0, FUNCID_GREET, Consts.MESSAGE_TYPE_STRING, "Alice", new Printer());
        caller.send(GREETER_ID, (byte) 0, FUNCID_GREET, Consts.MESSAGE_TYPE_STRING, "Bob", new Printer());
        caller.send(GREETER_ID, (byte) 0, FUNCID_NOT_AUTHORIZED, Consts.MESSAGE_TYPE_STRING, "Carol", new Printer());

        caller.shutdown();
        greeter.shutdown();
        console.shutdown();
    }

    /**
     * Polls every 100 ms while getFullName is still null, for at most 50 rounds (50 × 100 ms,
     * about 5 seconds), then throws if the name is still missing.
     */
    private static void awaitLogin(Context context) throws InterruptedException {
        for (int i = 0; i < 50 && context.getFullName() == null; i++) {
            Thread.sleep(100);
        }
        if (context.getFullName() == null) {
            throw new IllegalStateException("app " + context.getAppId() + " is not logged in.");
        }
    }

    /**
     * Prints the funcId, msgId and body of each reply it is given.
     */
    private static class Printer extends SoeCallBack {

        @Override
        protected boolean recv(SoeObject reply) {
            System.out.println("reply funcId " + reply.getFuncId() + ", msgId " + reply.getMsgId() + ": " + reply.getBodyAsString());
            return true;
        }
    }
}
