/*
 * Reply to login and reload; sn is the instance number assigned at a successful login.
 */
package cn.lanroren.soe.router.message;

import java.util.List;

public class ServerLoginResp {

    public boolean status;
    public byte sn;

    public List<HostInfo> backupHost;
    public List<AppInfo> appInfos;

}
