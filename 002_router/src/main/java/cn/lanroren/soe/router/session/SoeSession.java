/*
 * Wraps one connection of the router and attaches itself to it, so that code holding only the
 * library session can reach the app id, sn and login state through getAttachment. Login results
 * and closing are reported to the endpoint's session listener, which is cast to
 * SoeSessionListener.
 */
package cn.lanroren.soe.router.session;

import cn.lanroren.isocket.session.Session;
import cn.lanroren.isocket.session.SessionManager;
import cn.lanroren.soe.router.listener.SoeSessionListener;
import cn.lanroren.soe.router.protocol.SoeObject;

public class SoeSession {

    private Session<SoeObject> session;
    private boolean authed = false;
    private Short id;
    private Byte sn;
    private String fullName;

    public SoeSession(Session<SoeObject> session) {
        this.session = session;
        this.session.setAttachment(this);
    }

    public void write(SoeObject soeObject) {
        session.write(soeObject);
    }

    /**
     * The listener hears closing before the connection is closed and closed after it.
     */
    public void close() {
        SoeSessionListener sessionListener = (SoeSessionListener) session.getContext().getSessionListener();
        sessionListener.closing(this);
        SessionManager.close(session);
        sessionListener.closed(this);
    }

    public boolean isAuthed() {
        return authed;
    }

    /**
     * Fires loginSuccess or loginFailed on every call, even when the value does not change.
     */
    public void setAuthed(boolean authed) {
        this.authed = authed;
        SoeSessionListener sessionListener = (SoeSessionListener) session.getContext().getSessionListener();
        if (authed) {
            sessionListener.loginSuccess(this);
        } else {
            sessionListener.loginFailed(this);
        }
    }

    public Short getId() {
        return id;
    }

    public void setId(Short id) {
        this.id = id;
    }

    public Byte getSn() {
        return sn;
    }

    public void setSn(Byte sn) {
        this.sn = sn;
    }

    public Session<SoeObject> getSession() {
        return session;
    }

    public String getFullName() {
        // Built once and cached: with id 3 and sn 1 it is "3.1", so set id and sn before the first
        // call.
        if (fullName == null) {
            this.fullName = this.id + "." + this.sn;
        }
        return fullName;
    }
}
