/*
 * Callbacks for a router-level SoeSession's login outcome and its two close stages.
 */
package cn.lanroren.soe.router.listener;

import cn.lanroren.soe.router.session.SoeSession;

public interface SoeListener {

    void loginSuccess(SoeSession soeSession);

    void loginFailed(SoeSession soeSession);

    void closing(SoeSession soeSession);

    void closed(SoeSession soeSession);

}
