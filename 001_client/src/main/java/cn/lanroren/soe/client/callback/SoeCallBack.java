package cn.lanroren.soe.client.callback;

import cn.lanroren.soe.client.protocol.SoeObject;

/**
 * Registered under a request's message id; the reply with that id is handed to doRecv, and the
 * caller waiting on this callback is woken after it.
 */
public abstract class SoeCallBack {

    private volatile boolean done = false;

    public boolean doRecv(SoeObject soeObject) {
        boolean accepted = recv(soeObject);
        done = true;
        return accepted;
    }

    public boolean isDone() {
        return done;
    }

    protected abstract boolean recv(SoeObject soeObject);
}
