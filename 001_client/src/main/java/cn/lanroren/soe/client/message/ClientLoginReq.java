package cn.lanroren.soe.client.message;

/**
 * Login request body that the processor fills with app id and password, then sends as JSON.
 */
public class ClientLoginReq {

    public Short appId;
    public String appKey;

}
