/*
 * Hooks for login success or failure and for the closing and closed stages of an SOE session.
 */
package cn.lanroren.soe.client.listener;

import cn.lanroren.soe.client.session.SoeSession;

public interface SoeListener {

    void loginSuccess(SoeSession session);

    void loginFailed(SoeSession session);

    void closing(SoeSession session);

    void closed(SoeSession session);

}
