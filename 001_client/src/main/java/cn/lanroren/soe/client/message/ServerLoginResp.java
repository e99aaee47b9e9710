package cn.lanroren.soe.client.message;

import java.util.List;

/**
 * Login response parsed from JSON; status false makes the processor close the session, and sn is
 * stored on the session.
 */
public class ServerLoginResp {
    public boolean status;

    public byte sn;

    public List<HostInfo> backupHost;

    public List<AppInfo> appInfos;
}
