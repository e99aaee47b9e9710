/*
 * Holds the random key string of a server hello.
 */
package cn.lanroren.soe.router.message;

public class ServerHello {
    /**
     * 随机字符串
     */
    public String randomKey;

}
