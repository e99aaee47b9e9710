/*
 * Service role: the same client wiring and heartbeat as the consumer, plus a classpath XML file
 * whose service entries are loaded into the context's services map, keyed by function id. The
 * processor later looks up each incoming business message in that map and runs the matching
 * ServiceConfig. start needs a config path, and it loads the file only after the client has been
 * started.
 */
package cn.lanroren.soe.client;

import cn.lanroren.isocket.Client;
import cn.lanroren.isocket.protocol.FixLengthBigBufferProtocol;
import cn.lanroren.soe.client.listener.SoeSessionListener;
import cn.lanroren.soe.client.processor.SoeObjectProcessor;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.protocol.SoeProtocol;
import cn.lanroren.soe.client.provider.ServiceConfig;
import cn.lanroren.soe.client.utils.XmlUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Provider extends Context {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private Timer timer = new Timer();

    public Provider(String host, int port, short appId, String password, String configPath) {
        this.host = host;
        this.port = port;
        this.appId = appId;
        this.password = password;
        this.configPath = configPath;
    }

    public void start() {
        // Without a config path nothing is started: no timer, no client and no services.
        if (configPath == null) {
            logger.error("config file path can't be empty.");
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Provider.this.heartBeat();
            }
        }, 10000, 10000);
        this.client = new Client(host, port);
        this.client.addProtocol(new SoeProtocol());
        this.client.addProtocol(new FixLengthBigBufferProtocol());
        this.client.setProcessor(new SoeObjectProcessor(this));
        this.client.setSessionListener(new SoeSessionListener(this));
        this.client.setThreadNumber(5);
        this.client.start();
        loadServiceConfig();
    }

    private void loadServiceConfig() {
        // Each service child of the root needs id, name, clazz, method and singleton attributes;
        // dom4j returns null for a missing one, so its trim throws.
        Document doc = XmlUtil.loadClassPathXml(configPath);
        Element services = doc.getRootElement();
        List<Element> serviceArr = services.elements("service");
        for (Element service : serviceArr) {
            ServiceConfig serviceConfig = new ServiceConfig();
            // id must fit a short: "12" parses, but "40000" or "abc" throws NumberFormatException,
            // which ends loading of the remaining entries.
            serviceConfig.setId(Short.parseShort(service.attributeValue("id").trim()));
            serviceConfig.setName(service.attributeValue("name").trim());
            serviceConfig.setClazzName(service.attributeValue("clazz").trim());
            serviceConfig.setMethodName(service.attributeValue("method").trim());
            // Only the exact text true after trimming enables singleton; "TRUE" or "yes" give
            // false.
            serviceConfig.setSingleton("true".equals(service.attributeValue("singleton").trim()));
            this.getServices().put(serviceConfig.getId(), serviceConfig);
        }
    }

    private void heartBeat() {
        SoeObject soeObject = new SoeObject(Consts.FUNCID_HEARTBEAT_REQ, "hi " + this.getFullName());
        logger.debug("send heartbeat.");
        this.send(soeObject);
    }

    @Override
    public void send(short appId, byte sn, short funcId, byte type, Object data) {
        // A provider holds no callbacks: its processor hands every business message to a service.
        send(newRequest(appId, sn, funcId, type, data));
    }

    @Override
    public void shutdown() {
        // Cancelling first stops any further heartbeats before the connection is shut down.
        timer.cancel();
        client.shutdown();
    }
}
