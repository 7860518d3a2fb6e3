/*
 * Marks a class with a string array that reflection can read at runtime; without a value it holds
 * one element, not zero.
 */
package com.valretix.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 平台渠道assets声明
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PlatformAssets {
    String[] value() default {""};
}
