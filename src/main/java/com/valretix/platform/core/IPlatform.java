/*
 * Sole contract for a channel implementation: report its identifier string through getId.
 */
package com.valretix.platform.core;

/**
 * 平台接口， 每个渠道只需要继承此接口
 */
public interface IPlatform {

    String getId();

}
