/*
 * Type-level annotation kept at runtime so reflection can read its strings; omitting value gives a
 * one-element array rather than an empty one.
 */
package com.valretix.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 平台渠道组件声明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PlatformDeclarations {
    String[] value() default {""};
}
