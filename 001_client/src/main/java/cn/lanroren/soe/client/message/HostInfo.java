package cn.lanroren.soe.client.message;

/**
 * Plain holder for a host string and a port, listed in ServerLoginResp.backupHost.
 */
public class HostInfo {

    public String host;

    public Integer port;

}
