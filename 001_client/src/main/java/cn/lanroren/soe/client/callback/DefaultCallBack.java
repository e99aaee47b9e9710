/*
 * Callback that accepts every response: recv returns true without reading it.
 */
package cn.lanroren.soe.client.callback;

import cn.lanroren.soe.client.protocol.SoeObject;

public class DefaultCallBack extends SoeCallBack {

    @Override
    protected boolean recv(SoeObject soeObject) {
        return true;
    }
}
