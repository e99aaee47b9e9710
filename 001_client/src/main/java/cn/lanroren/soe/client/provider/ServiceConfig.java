/*
 * Holds the description of one service, given as a class name and a method name, and calls that
 * method with an incoming SoeObject through reflection. The class and the Method are looked up by
 * name on first use and cached in fields. With singleton set, one instance is created and reused
 * across calls; otherwise a new one is made for every call. The instance must be a BaseService so
 * the context can be set on it before the method runs.
 */
package cn.lanroren.soe.client.provider;

import cn.lanroren.soe.client.Context;
import cn.lanroren.soe.client.protocol.SoeObject;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceConfig {

    private static Logger log = LoggerFactory.getLogger(ServiceConfig.class);

    private Short id;
    private String name;
    private String clazzName;
    private String methodName;
    /**
     * Defaults to true, so one shared instance is used unless configured otherwise.
     */
    private boolean singleton = true;
    private Class<?> clazz;
    private Method method;
    private Object instance;

    /**
     * Any failure is logged and swallowed, so the caller gets no signal: a missing class or
     * method, a failed cast to BaseService, or an exception thrown by the service method.
     */
    public void doService(SoeObject soeObject, Context context) {
        try {
            if (singleton) {
                if (instance == null) {
                    instance = getClazz().newInstance();
                }
            } else {
                // Overwrites the cached field each time, so the instance field holds the most
                // recent object.
                instance = getClazz().newInstance();
            }

            BaseService service = (BaseService) instance;
            // Must come before the invoke so the service method sees the context of this call.
            service.setContext(context);

            getMethod().invoke(instance, soeObject);
        } catch (Exception e) {
            log.error("doService error.", e);
        }
    }

    private Class<?> getClazz() throws ClassNotFoundException {
        if (clazz == null) {
            clazz = Class.forName(clazzName);
        }
        return clazz;
    }

    private Method getMethod() throws SecurityException, NoSuchMethodException, ClassNotFoundException {
        if (method == null) {
            // getDeclaredMethod finds only a method declared on the class itself with exactly one
            // SoeObject parameter, not an inherited one.
            method = getClazz().getDeclaredMethod(methodName, SoeObject.class);
        }
        return method;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

    public Short getId() {
        return id;
    }

    public void setId(Short id) {
        this.id = id;
    }
}
