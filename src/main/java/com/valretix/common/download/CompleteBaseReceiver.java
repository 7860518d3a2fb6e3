/*
 * Abstract receiver that redeclares onReceive as abstract, so each concrete subclass must
 * implement its own handling.
 */
package com.valretix.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 下载完成接收器抽象类
 */
public abstract class CompleteBaseReceiver extends BroadcastReceiver{

    @Override
    public abstract void onReceive(Context context, Intent intent);
}
