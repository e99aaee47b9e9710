package cn.lanroren.soe.router.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The logged-in sessions by app id and sn. Each app's sn is given from 1 up.
 */
public class SoeSessionManager {

    private static Map<Short, Map<Byte, SoeSession>> sessions = new ConcurrentHashMap<>();
    private static Map<Short, AtomicInteger> lastSns = new ConcurrentHashMap<>();

    public static void put(SoeSession soeSession) {
        sessions.computeIfAbsent(soeSession.getId(), id -> new ConcurrentHashMap<>()).put(soeSession.getSn(), soeSession);
    }

    /**
     * sn 0 finds any live instance of the app. A session whose connection has closed is dropped
     * and not found.
     */
    public static SoeSession get(Short id, Byte sn) {
        Map<Byte, SoeSession> instances = sessions.get(id);
        if (instances == null) {
            return null;
        }
        instances.values().removeIf(soeSession -> soeSession.getSession().isClosed());
        if (sn == 0) {
            return instances.values().stream().findFirst().orElse(null);
        }
        return instances.get(sn);
    }

    public static byte getNewSn(Short id) {
        return (byte) lastSns.computeIfAbsent(id, key -> new AtomicInteger()).incrementAndGet();
    }

    public static void close(SoeSession soeSession) {
        Map<Byte, SoeSession> instances = sessions.get(soeSession.getId());
        if (instances != null) {
            instances.remove(soeSession.getSn());
        }
        soeSession.close();
    }
}
