package cn.lanroren.soe.client.message;

/**
 * Holder with one public field, randomKey, for a server hello body.
 */
public class ServerHello {
    public String randomKey;
}
