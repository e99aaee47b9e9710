/*
 * Loads the router's settings into a Router, then starts a server on the configured port with the
 * SoeObject protocol, the session listener and five threads. Each message goes to a
 * SoeObjectProcessor that holds this Router and so can read the console identity and the
 * blacklist. The blacklist is the only setting that changes after construction.
 */
package cn.lanroren.soe.router;

import cn.lanroren.isocket.Server;
import cn.lanroren.isocket.protocol.FixLengthBigBufferProtocol;
import cn.lanroren.soe.router.listener.SoeSessionListener;
import cn.lanroren.soe.router.processor.SoeObjectProcessor;
import cn.lanroren.soe.router.protocol.SoeProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The router's start. Its settings come from router.properties on the class path, or from the
 * file named by the first argument.
 */
public class Router {

    private static final Logger logger = LoggerFactory.getLogger(Router.class);

    private int port;
    private Short consoleId;
    private String consoleKey;
    private String consoleIp;
    /**
     * Volatile and replaced whole by setBlackList, so readers on other threads see the new set; it
     * starts empty, so no address is refused by it.
     */
    private volatile Set<String> blackList = Collections.emptySet();

    /**
     * All four keys are required: a missing one makes trim throw NullPointerException, and a port
     * or console id that is not a number makes parsing throw NumberFormatException.
     */
    public Router(Properties properties) {
        this.port = Integer.parseInt(properties.getProperty("router.port").trim());
        this.consoleId = Short.parseShort(properties.getProperty("router.console.id").trim());
        this.consoleKey = properties.getProperty("router.console.key").trim();
        this.consoleIp = properties.getProperty("router.console.ip").trim();
    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        // A file path given as the first argument takes precedence over the class-path resource;
        // the stream is closed once it has been loaded.
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : Router.class.getResourceAsStream("/router.properties")) {
            properties.load(in);
        }
        new Router(properties).start();
    }

    public void start() {
        Server server = new Server(port);
        server.addProtocol(new SoeProtocol());
        server.addProtocol(new FixLengthBigBufferProtocol());
        server.setProcessor(new SoeObjectProcessor(this));
        server.setSessionListener(new SoeSessionListener());
        server.setThreadNumber(5);
        server.start();
        logger.info("router listens on port {}.", port);
    }

    public Short getConsoleId() {
        return consoleId;
    }

    public String getConsoleKey() {
        return consoleKey;
    }

    public String getConsoleIp() {
        return consoleIp;
    }

    public Set<String> getBlackList() {
        return blackList;
    }

    /**
     * The IP addresses whose logins are refused.
     */
    public void setBlackList(Set<String> blackList) {
        this.blackList = blackList;
    }
}
