package cn.lanroren.soe.client.provider;

import cn.lanroren.soe.client.Context;

/**
 * Base of the classes named in the services XML file. The context is set before each call, so a
 * service answers through it.
 */
public abstract class BaseService {

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
