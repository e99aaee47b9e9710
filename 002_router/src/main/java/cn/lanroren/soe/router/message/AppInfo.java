package cn.lanroren.soe.router.message;

import java.util.List;

public class AppInfo {

    /**
     * 应用自增id
     */
    public Long id;

    /**
     * 应用名称
     */
    public String name;

    /**
     * 应用id 应用id(消费者 1~255,服务 -1~-255)
     */
    public Short appId;

    /**
     * 应用密码
     */
    public String password;

    /**
     * APP 类型
     * <p>
     * 1：消费者
     * 2：服务
     */
    public Integer type;

    /**
     * 0:停用 1:启用
     */
    public Integer status;

    /**
     * 服务授权类型
     * <p>
     * 0:所有
     * 1:单点跳转授权
     * 2:单点服务授权
     * 3:单点服务功能授权（需要配置 app_mapping 表）
     */
    public Integer authType;

    /**
     * 授权信息
     */
    public List<AppAuth> appAuthList;

    /**
     * 服务信息
     */
    public List<ServiceInfo> serviceInfoList;

}
