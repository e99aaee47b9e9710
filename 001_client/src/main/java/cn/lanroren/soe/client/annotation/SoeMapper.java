/*
 * Method annotation kept at runtime that names an id, an optional sn and a function id, with
 * optional caching settings: a flag, expiry seconds and a key.
 */
package cn.lanroren.soe.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface SoeMapper {

    short id();

    short sn() default 0;

    short funcId();

    boolean useCache() default false;

    int expireSeconds() default 0;

    String cacheKey() default "";


}
