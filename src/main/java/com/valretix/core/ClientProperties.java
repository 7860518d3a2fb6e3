/*
 * Holds the SDK's process-wide runtime state in static fields: the app key and application context
 * from init, the current session id and landing time, and two synchronized collections, all but
 * the key and context reset by onDestroy.
 */
package com.valretix.core;

import android.content.Context;

import com.valretix.adutil.network.HttpHelper;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 运行时需要的一些属性
 */
public class ClientProperties {

    /**
     * 当前用户属性
     * AppKey
     */
    public static String sAppKey;
    /**
     * 会话标识
     */
    public static String sSessionId = "";
    /**
     * SDK进入时间
     */
    public static long sLandingTime = 0;

    public static long sDraftTime = 0;

    public static Context sApplicationContext;

    /**
     * 使用SDK广告列表
     */
    public static Map<String, Object> sdkMap = Collections.synchronizedMap(new HashMap<String, Object>());

    public static List<String> nativeName = Collections.synchronizedList(new ArrayList<String>());

    private ClientProperties() {

    }

    public static void init(Context context, String appKey) {
        sAppKey = appKey;
        sApplicationContext = context.getApplicationContext();
    }

    public static String sdkVersion() {
        return "4.4.6";
    }

    /**
     * 刷新 Session(包括SessionId，SDK 进入时间)
     */
    public static void refreshSession() {
        // Landing time must be set before the session id, because the id is built from it.
        HttpHelper.getInstance().getServerTime();
        setLandingTime();
        setSessionId();
    }

    public static void setSessionId() {
        // The id is the MD5 of the device UUID followed by the landing time, so each refresh
        // yields a new id.
        sSessionId = StringUtil.md5("" + ContextUtil.getUUID(sApplicationContext) + sLandingTime);
    }

    public static void setLandingTime() {
        sLandingTime = System.currentTimeMillis();
    }

    /**
     * SDK资源等释放
     */
    public static void onDestroy() {
        // Clears the session values and collections but keeps sAppKey and sApplicationContext.
        sLandingTime = 0;
        sSessionId = "";
        sDraftTime = 0;
        sdkMap.clear();
        nativeName.clear();
    }

}
