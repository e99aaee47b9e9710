/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket;

import cn.lanroren.isocket.listener.SessionListener;
import cn.lanroren.isocket.processor.Processor;
import cn.lanroren.isocket.protocol.Protocol;
import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What a Client and a Server share: the protocols, the processor and its worker threads, the
 * listener and the open sessions.
 */
public abstract class Endpoint {

    private final List<Protocol> protocols = new ArrayList<>();
    private final Set<Session<?>> sessions = ConcurrentHashMap.newKeySet();
    private Processor<?> processor;
    private SessionListener sessionListener;
    private int threadNumber = 1;
    private ExecutorService[] workers;

    public void addProtocol(Protocol protocol) {
        protocols.add(protocol);
    }

    public void setProcessor(Processor<?> processor) {
        this.processor = processor;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public void setThreadNumber(int threadNumber) {
        this.threadNumber = threadNumber;
    }

    /**
     * Returns once connected or listening; the work goes on in background threads.
     */
    public abstract void start();

    public void shutdown() {
        sessions.forEach(SessionManager::close);
        for (ExecutorService worker : workers) {
            worker.shutdown();
        }
    }

    protected void startWorkers() {
        workers = new ExecutorService[threadNumber];
        for (int i = 0; i < threadNumber; i++) {
            workers[i] = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "isocket-worker"));
        }
    }

    protected void open(SocketChannel channel) {
        Session<?> session = new Session<>(this, channel);
        sessions.add(session);
        sessionListener.onCreate(session);
        daemon(session::read, "isocket-read-" + session.getSessionID()).start();
    }

    public ByteBuffer encode(Object msg) {
        Object data = msg;
        for (Protocol protocol : protocols) {
            data = protocol.encode(data);
        }
        return (ByteBuffer) data;
    }

    public List<Object> decode(ByteBuffer buffer) {
        List<Object> messages = Collections.singletonList(buffer);
        for (int i = protocols.size() - 1; i >= 0; i--) {
            List<Object> decoded = new ArrayList<>();
            for (Object data : messages) {
                decoded.addAll(protocols.get(i).decode(data));
            }
            messages = decoded;
        }
        return messages;
    }

    /**
     * The messages of one session run in order, always on the same worker thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void process(Session<?> session, Object msg) {
        workers[(int) (session.getSessionID() % workers.length)].execute(() -> {
            sessionListener.beforeProcess(session, msg);
            try {
                if (((Processor) processor).process(session, msg)) {
                    sessionListener.processSuccess(session, msg);
                }
            } catch (Exception e) {
                sessionListener.processFailed(session, msg, e);
            }
            sessionListener.afterProcess(session, msg);
        });
    }

    public void remove(Session<?> session) {
        sessions.remove(session);
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
