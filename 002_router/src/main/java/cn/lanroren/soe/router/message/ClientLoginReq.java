/*
 * Login request body parsed from JSON; login compares appKey with the registered password.
 */
package cn.lanroren.soe.router.message;

public class ClientLoginReq {

    public Short appId;
    public String appKey;

}
