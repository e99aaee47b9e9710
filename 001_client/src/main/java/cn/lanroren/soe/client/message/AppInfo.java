/*
 * Public-field holder for an app id, an openAll flag and a list of short funcIds.
 */
package cn.lanroren.soe.client.message;

import java.util.List;

public class AppInfo {

    public Short id;

    public boolean openAll;

    public List<Short> funcIds;

}
