package cn.lanroren.soe.client.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logged-in sessions of this process, by full name ("id.sn"), so several apps can run in one
 * process.
 */
public class SoeSessionManager {

    private static Map<String, SoeSession> sessions = new ConcurrentHashMap<>();

    public static void put(SoeSession soeSession) {
        sessions.put(soeSession.getFullName(), soeSession);
    }

    public static SoeSession get(String fullName) {
        return fullName == null ? null : sessions.get(fullName);
    }
}
