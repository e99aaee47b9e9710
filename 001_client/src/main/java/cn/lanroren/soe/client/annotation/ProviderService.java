/*
 * Method annotation kept at runtime that carries a function id and flags for singleton use,
 * single-thread running and caching, with an expiry in seconds and a key; every element except
 * funcId has a default.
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
public @interface ProviderService {

    short funcId();

    boolean singleton() default false;

    boolean singleThread() default false;

    boolean useCache() default false;

    int expireSeconds() default 0;

    String cacheKey() default "";

}
