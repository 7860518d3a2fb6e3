/*
 * Callback that takes each Result, a code plus its platform wrapper.
 */
package com.valretix.core.strategy;

public interface ResultReceiver {

    /**
     * 接收状态回调
     *
     * @param status
     */
    void onReceive(Result status);
}
