/*
 * One registered function of a service app, carried in AppInfo.serviceInfoList; SoeObjectProcessor
 * does not read these fields.
 */
package cn.lanroren.soe.router.message;

public class ServiceInfo {

    /**
     * 服务功能自增id
     */
    public Long id;

    /**
     * 服务应用id (-255~-1)
     */
    public Short appId;

    /**
     * 服务id (-32768~-1)
     */
    public Short funcId;

    /**
     * 服务名称
     */
    public String name;

    public String clazz;

    public String method;

    /**
     * 0:停用 1:启用
     */
    public Integer status;

}
