/*
 * One authorization row that lets a consumer app call a service app; checkAuth matches
 * serviceFuncIds by searching for the comma-wrapped funcId.
 */
package cn.lanroren.soe.router.message;

public class AppAuth {

    /**
     * 服务授权自增id
     */
    public Long id;
    /**
     * 消费者应用ID (1~255)
     */
    public Short consumerAppId;
    /**
     * 服务应用ID (-255~-1)
     */
    public Short serviceAppId;
    /**
     * 服务功能ID，逗号分隔,允许空，表示全部
     * ,-1,-2,-3,-4,-5,-6,-7,
     */
    public String serviceFuncIds;

}
