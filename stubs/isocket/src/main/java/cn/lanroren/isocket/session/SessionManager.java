/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.session;

public class SessionManager {

    public static void close(Session<?> session) {
        session.close();
    }

}
