/*
 * A host and port pair, listed as backup hosts in login responses.
 */
package cn.lanroren.soe.router.message;

public class HostInfo {

    public String host;
    public Integer port;

}
