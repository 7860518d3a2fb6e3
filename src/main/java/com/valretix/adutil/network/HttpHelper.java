/*
 * Fetches ad configuration from a config host, either mediation ("aggregation") or the SDK's own
 * DSP, by sending a signed JSON POST, then parses the reply, caches it in preferences by ad type
 * and passes a result map or bean to a listener. It also sends report POSTs, DSP report GETs,
 * resumable range downloads and a server clock-offset request. One lazily created instance owns a
 * single HttpNetClient, and every call goes through that client's asynchronous execute with a
 * callback. Request bodies read ClientProperties.sApplicationContext, so that context must be set
 * before any request is made.
 */
package com.valretix.adutil.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.Exceptions;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.adutil.utils.AdUtils;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.common.http.HttpNetClient;
import com.valretix.common.http.builder.Headers;
import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.call.Callback;
import com.valretix.common.http.core.connection.Connection;
import com.valretix.common.http.core.io.JsonContent;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.DeviceUtil;
import com.valretix.common.utils.EncryptUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PackageUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.common.utils.SystemUtil;
import com.valretix.common.utils.UDIDUtil;
import com.valretix.core.AdError;
import com.valretix.core.ClientProperties;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述： 网络请求类：POST/GET/下载
 */
public class HttpHelper {

    private static final String TAG = "ValretixAds_HttpHelper";

    /**
     * Sent as "providerId" in every config body and also signed into the AUTHORIZATION header by
     * buildHeader.
     */
    private static final String PROVIDER_ID = "1"; // 固定写1
    /**
     * The one client shared by every request this instance makes.
     */
    private HttpNetClient mClient;

    /**
     * volatile so the double-checked locking in getInstance only ever publishes a fully
     * constructed instance.
     */
    private static volatile HttpHelper sInstance;

    /**
     * Preference keys for cached mediation config, one per ad type. deleteLocalConfig clears only
     * these four keys.
     */
    public static final String VIDEO_DATA = "video_data";
    public static final String INTERSTITIAL_DATA = "interstitial_data";
    public static final String SPLASH_DATA = "splash_data";
    public static final String NATIVE_DATA = "native_data";

    /**
     * Preference keys for cached DSP config. saveConfig appends the blockId to the native key, so
     * each native block gets its own entry.
     */
    public static final String DSP_VIDEO_DATA = "dsp_video_data";
    public static final String DSP_INTERSTITIAL_DATA = "dsp_interstitial_data";
    public static final String DSP_SPLASH_DATA = "dsp_splash_data";
    public static final String DSP_NATIVE_DATA = "dsp_native_data";

    private HttpHelper() {
        mClient = new HttpNetClient();
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check stops two threads from both creating one.
     */
    public static HttpHelper getInstance() {
        if (null == sInstance) {
            synchronized (HttpHelper.class) {
                if (null == sInstance) {
                    sInstance = new HttpHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the same body as getConfig, with "isTest" always 0. Each section comes from a helper
     * that reads device and app state at call time.
     */
    private JsonContent createConfigRequestEntity(String appKey, String blockId, int adType, String adList) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("providerId", PROVIDER_ID);
        params.put("adType", adType);
        params.put("imp", getImpJsonObj(blockId));
        params.put("app", getAppJsonObj(appKey));
        params.put("device", getDeviceJsonObj());
        params.put("user", getUserJsonObj());
        params.put("extra", getExtraJsonObj(adList));
        params.put("isTest", 0);
        final String json = genEntity(params);
        return new JsonContent(json);
    }

    /**
     * Always passes 2, which getRequestUrl compares with ValretixAdsConfig.TYPE_AGGR. Unlike
     * getConfig, it neither caches nor parses into a map: the body is decoded into an
     * AggregationConfigBean by handleResponse, and onRequestStart is never sent.
     */
    public void loadConfigNew(String appKey, String blockId, int adType, String adList, final RequestCallback callback) {
        String url = getRequestUrl(2);
        LogUtil.i(TAG, "[type=" + adType + "] get config url-->" + url);
        JsonContent jsonContent = createConfigRequestEntity(appKey, blockId, adType, adList);
        LogUtil.i(TAG, "[type=" + adType + "] get config entity-->" + jsonContent.intoString());
        Request request = new Request.Builder()
                .url(url)
                .method(Connection.Method.POST)
                .headers(buildHeader())
                .content(jsonContent)
                .build();
        mClient.newCall(request).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                handleResponse(response, adType, callback);
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure is reported to CheckPlugin before the callback hears of it,
                // and it is still reported when callback is null.
                CheckPlugin.get().reportConfigError("异常", AdError.ERROR_CODE_HTTP_REQUEST_ERROR, adType);
                Exceptions.error("[type=" + adType + "] INTERNAL ERROR：Please check your Internet Environment. ErrorMsg=" + e);
                if (null != callback) {
                    callback.onError(AdError.ERROR_CODE_HTTP_REQUEST_ERROR, "HTTP request error.");
                }
            }
        });
    }

    /**
     * Maps each outcome to one error code. Non-200 gives HTTP_RESPONSE_ERROR, an empty or null
     * body gives EMPTY_RESPONSE, and a body that decode returns null for gives
     * CONFIG_SYNTAX_ERROR. Every failure is reported to CheckPlugin whether or not a callback
     * exists, and only a decoded bean reaches onComplete.
     */
    private void handleResponse(Response response, int adType, RequestCallback callback) {
        int code = response.getCode();
        if (code == 200) {
            String responseBody = response.getBody();
            LogUtil.d(TAG, "[type=" + adType + "] get ad config response-->" + responseBody);
            if (!TextUtils.isEmpty(responseBody)) {
                AggregationConfigBean configBean = AggregationConfigBean.decode(responseBody);
                if (configBean != null) {
                    if (callback != null) {
                        callback.onComplete(configBean);
                    }
                } else {
                    CheckPlugin.get().reportConfigError("异常", AdError.ERROR_CODE_CONFIG_SYNTAX_ERROR, adType);
                    LogUtil.e(TAG, "[type=" + adType + "] Failed to parse the network aggregation config.");
                    if (callback != null) {
                        callback.onError(AdError.ERROR_CODE_CONFIG_SYNTAX_ERROR, "Syntax error in network configuration.");
                    }
                }
            } else {
                CheckPlugin.get().reportConfigError("异常", AdError.ERROR_CODE_EMPTY_RESPONSE, adType);
                LogUtil.e(TAG, "[type=" + adType + "] get ad config response--> null");
                if (null != callback) {
                    callback.onError(AdError.ERROR_CODE_EMPTY_RESPONSE, "Empty HTTP response.");
                }
            }
        } else {
            CheckPlugin.get().reportConfigError("异常", AdError.ERROR_CODE_HTTP_RESPONSE_ERROR, adType);
            Exceptions.error("[type=" + adType + "] response code not 200, code-->" + code);
            if (null != callback) {
                callback.onError(AdError.ERROR_CODE_HTTP_RESPONSE_ERROR, "HTTP response error.");
            }
        }
    }

    /**
     * 获取广告配置
     *
     * @param configType 2:聚合广告, 其他:自有dsp
     * @param adType     广告类型
     * @param appKey     应用的key
     * @param blockId    广告位id
     * @param adList     广告列表
     * @param listener   广告请求监听
     */
    public void getConfig(int configType, int adType, String appKey, String blockId,
                          String adList, final AdRequestStateListener listener) {
        // The URL depends on configType, while the body is the same for both config types.
        String url = getRequestUrl(configType);
        final HashMap<String, Object> params = new HashMap<>();
        params.put("providerId", PROVIDER_ID);
        params.put("adType", adType);
        params.put("imp", getImpJsonObj(blockId));
        params.put("app", getAppJsonObj(appKey));
        params.put("device", getDeviceJsonObj());
        params.put("user", getUserJsonObj());
        params.put("extra", getExtraJsonObj(adList));
        params.put("isTest", 0);
        final String json = genEntity(params);
        final JsonContent jsonContent = new JsonContent(json);
        LogUtil.i(TAG, "[type=" + adType + "] get config url-->" + url);
        LogUtil.i(TAG, "[type=" + adType + "] get config entity-->" + json);
        Request request = new Request.Builder()
                .url(url)
                .method(Connection.Method.POST)
                .headers(buildHeader())
                .content(jsonContent)
                .build();
        // onRequestStart fires on the calling thread before dispatch, so the listener sees it
        // before any success or failure callback.
        if (null != listener) {
            listener.onRequestStart();
        }
        makeRequest(configType, adType, blockId, request, listener);
    }

    /**
     * Sorts failures into two codes. An empty body on a 200 gives CONFIG_ERROR, while a non-200
     * status or a transport exception gives REQUEST_CONFIG_FAILED. A non-empty body on a 200 goes
     * on to parseConfig.
     */
    private void makeRequest(final int configType, final int adType, final String blockId, Request request, final AdRequestStateListener listener) {
        mClient.newCall(request).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                int code = response.getCode();
                if (code == 200) {
                    String responseBody = response.getBody();
                    if (TextUtils.isEmpty(responseBody)) {
                        LogUtil.e(TAG, "reponse body --> null");
                        if (null != listener) {
                            listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                        }
                        return;
                    }
                    LogUtil.d(TAG, "[type=" + adType + "] get ad config response-->" + responseBody);
                    parseConfig(configType, adType, blockId, responseBody, listener);
                } else {
                    Exceptions.error("response code not 200, code-->" + code);
                    if (null != listener) {
                        listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Exceptions.error("INTERNAL ERROR：Please check your Internet Environment");
                if (null != listener) {
                    listener.onRequestFailed(adType, ValretixAdsError.REQUEST_CONFIG_FAILED);
                }
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * optInt returns 0 when "ret" is missing, so a body without "ret" is treated as success. For
     * example, {"ret":3003} on a mediation request reports 3003, deletes that ad type's cached
     * mediation config and fails with CONFIG_ERROR. The same reply on a DSP request keeps the
     * cache.
     */
    private void parseConfig(int configType, int adType, String blockId, String responseBody, AdRequestStateListener listener) {
        try {
            JSONObject resJson = new JSONObject(responseBody);
            int ret = resJson.optInt("ret");
            if (0 != ret) {
                Exceptions.error("response key \"ret\" Not equal 0");
                int errCode = resJson.optInt("ret");
                CheckPlugin.get().reportConfigError("异常", errCode, adType);
                // The cache is cleared only for the mediation config type and only for these four
                // codes. Any other non-zero ret leaves the stored data in place.
                if (configType == ValretixAdsConfig.TYPE_AGGR && (errCode == 3002 || errCode == 3003 || errCode == 3004 || errCode == 3005)) {
                    deleteLocalConfig(adType);
                }
                if (null != listener) {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // A missing "data" key, or one that is not an object, fails with CONFIG_ERROR before
            // anything is saved.
            JSONObject dataJson = resJson.optJSONObject("data");
            if (null == dataJson) {
                Exceptions.error("response key \"data\" is empty");
                if (null != listener) {
                    listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
                }
                return;
            }
            // 存数据
            saveConfig(configType, adType, blockId, dataJson);

            // Only the exact string "YES" switches the global DEV_MODE_2 on and notifies with 0.
            // Nothing here ever sets it back to false.
            if ("YES".equals(resJson.optString("devMode"))) {
                ValretixAdsConfig.DEV_MODE_2 = true;
                ValretixAdsConfig.notifyConfigChange((short) 0);
            }

            // For mediation the map holds the typed objects from parseMediationConfig. For DSP it
            // holds the raw data JSONObject under the key "AdData".
            Map<String, Object> resultMap = new HashMap<>();
            if (configType == ValretixAdsConfig.TYPE_AGGR) { //聚合广告
                resultMap = parseMediationConfig(dataJson);
                reportConfigId(resultMap);
            } else { //自有DSP广告
                resultMap.put("AdData", dataJson);
            }

            if (null != listener) {
                listener.onRequestSuccess(adType, resultMap);
            }
        } catch (JSONException e) {
            Exceptions.error("response not valid json：\n" + LogUtil.getStackTrace(e));
            if (null != listener) {
                listener.onRequestFailed(adType, ValretixAdsError.CONFIG_ERROR);
            }
        }
    }

    /**
     * 删除本地配置数据
     */
    private void deleteLocalConfig(int adType) {
        // Removes only the mediation keys. DSP entries and unknown ad types are left as they are.
        switch (adType) {
            case AdData.AD_TYPE_VIDEO:
                PrefUtil.delete(VIDEO_DATA);
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                PrefUtil.delete(INTERSTITIAL_DATA);
                break;
            case AdData.AD_TYPE_SPLASH:
                PrefUtil.delete(SPLASH_DATA);
                break;
            case AdData.AD_TYPE_NATIVE:
                PrefUtil.delete(NATIVE_DATA);
                break;
            default:
                break;
        }
    }

    /**
     * The cast assumes "serverInfo" was put there by parseMediationConfig. When the key is absent
     * nothing is reported.
     */
    private void reportConfigId(Map<String, Object> resultMap) {
        ServerInfo serverInfo = (ServerInfo) resultMap.get("serverInfo");
        if (serverInfo != null) {
            CheckPlugin.get().reportConfigId(serverInfo.getConfigId());
        }
    }

    /**
     * Each ad type has one key per config type, so a newer response overwrites the older one. The
     * exception is DSP native, whose key gets blockId appended: blockId "b1" gives
     * "dsp_native_datab1". Ad types not listed are not cached.
     */
    private void saveConfig(int configType, int adType, String blockId, JSONObject dataJson) {
        switch (adType) {
            case AdData.AD_TYPE_VIDEO:
                if (configType == ValretixAdsConfig.TYPE_AGGR) {
                    PrefUtil.putString(VIDEO_DATA, dataJson.toString());
                } else {
                    PrefUtil.putString(DSP_VIDEO_DATA, dataJson.toString());
                }
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                if (configType == ValretixAdsConfig.TYPE_AGGR) {
                    PrefUtil.putString(INTERSTITIAL_DATA, dataJson.toString());
                } else {
                    PrefUtil.putString(DSP_INTERSTITIAL_DATA, dataJson.toString());
                }
                break;
            case AdData.AD_TYPE_SPLASH:
                if (configType == ValretixAdsConfig.TYPE_AGGR) {
                    LogUtil.d(TAG, "Save splash AD config.");
                    PrefUtil.putString(SPLASH_DATA, dataJson.toString());
                } else {
                    PrefUtil.putString(DSP_SPLASH_DATA, dataJson.toString());
                }
                break;
            case AdData.AD_TYPE_NATIVE:
                if (configType == ValretixAdsConfig.TYPE_AGGR) {
                    PrefUtil.putString(NATIVE_DATA, dataJson.toString());
                } else {
                    PrefUtil.putString(DSP_NATIVE_DATA + blockId, dataJson.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载配置url；2表示聚合配置，其他表示自身DSP服务器
     */
    private String getRequestUrl(int from) {
        String url;
        // CONFIG_HOST is concatenated directly with the path, so it has to end with a slash for
        // the URL to be well formed.
        if (from == ValretixAdsConfig.TYPE_AGGR) {
            url = ValretixAdsConfig.CONFIG_HOST + "adx/v2/intergration";
        } else {
            url = ValretixAdsConfig.CONFIG_HOST + "adx/v2/dsp";
        }
        return url;
    }

    /**
     * An empty or null blockId gives an empty array rather than leaving out "imp".
     */
    private JSONArray getImpJsonObj(String blockId) {
        JSONArray impArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(blockId)) {
                JSONObject impItem = new JSONObject();
                impItem.put("blockId", blockId);
                impArray.put(impItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return impArray;
    }

    /**
     * Android's JSONObject.put with a null value removes the key, so a null appKey simply leaves
     * "appKey" out of the section.
     */
    private JSONObject getAppJsonObj(String appKey) {
        JSONObject appJsonObj = new JSONObject();
        try {
            appJsonObj.put("appKey", appKey);
            appJsonObj.put("name", PackageUtil.getAppName(ClientProperties.sApplicationContext));
            appJsonObj.put("bundle", ClientProperties.sApplicationContext.getPackageName());
            appJsonObj.put("version", PackageUtil.getVersionName(ClientProperties.sApplicationContext));
            appJsonObj.put("channelId", IdsUtil.getChannel(ClientProperties.sApplicationContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appJsonObj;
    }

    private JSONObject getDeviceJsonObj() {
        return getDeviceJSONObj(ClientProperties.sApplicationContext);
    }

    /**
     * The user section carries only the UDID as "id".
     */
    private JSONObject getUserJsonObj() {
        JSONObject userJsonObj = new JSONObject();
        try {
            userJsonObj.put("id", UDIDUtil.getUdid(ClientProperties.sApplicationContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userJsonObj;
    }

    /**
     * adList goes into the body as a single string value, not as a parsed JSON array.
     */
    private JSONObject getExtraJsonObj(String adList) {
        JSONObject extraJsonObj = new JSONObject();
        try {
            extraJsonObj.put("adList", adList);
            extraJsonObj.put("sdkVersion", "4.4.6");
            extraJsonObj.put("isNewUser", AdUtils.isNewUser(ClientProperties.sApplicationContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraJsonObj;
    }

    /**
     * Fire-and-forget POST with the signed header. A non-200 status or a null body is dropped
     * silently, and anything else is only logged.
     */
    void postReport(String reportUrl, String reportEntity) {
        LogUtil.d(TAG, "report url-->" + reportUrl);
        LogUtil.d(TAG, "report entity-->" + reportEntity);
        JsonContent content = new JsonContent(reportEntity);
        Request request = new Request.Builder()
                .url(reportUrl)
                .method(Connection.Method.POST)
                .headers(buildHeader())
                .content(content)
                .build();
        mClient.newCall(request).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() != 200 || null == response.getBody()) {
                    return;
                }
                // A body is logged in full only when its default-charset encoding is under 2048
                // bytes. Larger bodies get a warning instead.
                if (response.getBody().getBytes().length < 2048) {
                    String body = response.getBody();
                    LogUtil.d(TAG, "report response-->" + body);
                } else {
                    LogUtil.w(TAG, "response too large!!!");
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * 向DSP上报数据
     */
    public void reportToDsp(String reportUrl) {
        // Plain GET built straight from the URL, without the AUTHORIZATION header. Unlike
        // postReport, it closes the response in finally on every path.
        LogUtil.d(TAG, "dsp report url-->" + reportUrl);
        mClient.newCall(reportUrl).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                try {
                    if (response.getCode() != 200 || null == response.getBody()) {
                        return;
                    }
                    if (response.getBody().getBytes().length < 2048) {
                        String body = response.getBody();
                        LogUtil.d(TAG, "dsp report response-->" + body);
                    } else {
                        LogUtil.w(TAG, "dsp response too large!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d(TAG, LogUtil.getStackTrace(e));
            }
        });
    }

    /**
     * Checks the inputs, then sends onDownloadStarted. If the final file already exists it
     * completes at once with no network call. Otherwise it resumes from the length of the ".tmp"
     * file by sending a Range header, and only a finished write is renamed to the final path.
     */
    public void rangeDownload(String url, final String local, final DownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            if (null != listener) {
                listener.onDownloadFailed("The url to download is empty.");
            }
            return;
        }
        if (TextUtils.isEmpty(local)) {
            if (null != listener) {
                listener.onDownloadFailed("The local path for downloading is unavailable.");
            }
            return;
        }

        final File localFile = new File(local);
        // The download is written beside the local path and renamed to it once complete.
        final File partFile = new File(local + ".tmp");
        if (null != listener) {
            listener.onDownloadStarted();
        }
        if (localFile.exists()) { //代表已经下载过完整的了
            if (null != listener) {
                listener.onDownloadCompleted();
            }
            return;
        }
        // A partial file of 1000000 bytes gives the header "bytes=1000000-". With no partial file
        // the request asks for "bytes=0-".
        long offSet = 0;
        if (partFile.exists()) { //代表已经下载过一部分了，记录下载文件开始的位置
            offSet = partFile.length();
        }

        Headers.Builder builder = new Headers.Builder().addHeader("Range", "bytes=" + offSet + "-");
        // No signed header is added here, and the method is whatever the Request.Builder defaults
        // to.
        Request request = new Request.Builder().url(url).headers(builder).build();
        LogUtil.d(TAG, "rangeDownload url-->" + url);
        LogUtil.d(TAG, "rangeDownload path-->" + local);
        final long finalOffSet = offSet;
        mClient.newCall(request).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                RandomAccessFile rFile = null;
                try {
                    LogUtil.d(TAG, "rangeDownload response code -->" + response.getCode());
                    // 获取字节流数据
                    InputStream in = response.toStream();
                    //指定随机写入文件到本地，以及追加形式
                    rFile = new RandomAccessFile(partFile, "rw");
                    // A server that ignores the range sends the whole file.
                    long offset = response.getCode() == 206 ? finalOffSet : 0;
                    //默认将文件指针定位到开头
                    rFile.seek(offset);
                    // The percentage counts bytes written, including the starting offset, against
                    // this content length. With offset 0 and a length of 8192, the first 4096-byte
                    // read gives 50.0.
                    int totalLength = response.getContentLength();
                    LogUtil.d(TAG, "rangeDownload server file length -->" + totalLength);
                    int len;
                    int readLengthAll = (int) offset;
                    double percentLast = 0, percent = 0;
                    // 4 KB chunks. The listener hears about every chunk, but the log line appears
                    // only when a chunk moves the percentage by more than one point.
                    byte[] bytes = new byte[1024 * 4];
                    while ((len = in.read(bytes)) != -1) {
                        rFile.write(bytes, 0, len);
                        readLengthAll = readLengthAll + len;
                        percentLast = percent;
                        percent = ((double) readLengthAll / (double) totalLength) * 100;
                        if (null != listener) {
                            listener.onDownloadProcess(percent, totalLength);
                        }
                        if (percent - percentLast > 1) {
                            LogUtil.d(TAG, "rangeDownload percent --> " + percent);
                        }
                    }
                    // Closing before the rename flushes the data and releases the file handle. The
                    // second close in finally is then a no-op.
                    rFile.close();
                    // A failed rename becomes an IOException, so the listener gets
                    // onDownloadFailed and the ".tmp" file stays for a later resume.
                    if (!partFile.renameTo(localFile)) {
                        throw new IOException("rename failed: " + local);
                    }
                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                } catch (IOException e) {
                    // Any read, write or rename error leaves the partial file in place, so the
                    // next call resumes from its length.
                    e.printStackTrace();
                    if (null != listener) {
                        listener.onDownloadFailed("The request is successful but read is failure.");
                    }
                } finally {
                    if (null != rFile) {
                        try {
                            rFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The response is closed on both success and error paths.
                    response.close();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure touches no files, so any existing partial file is kept.
                LogUtil.i(TAG, "async rangeDownload onFailure-->" + LogUtil.getStackTrace(e));
                if (null != listener) {
                    listener.onDownloadFailed("request onFailure");
                }
            }
        });
    }

    /**
     * A fresh header is built for every request. The seconds timestamp T is signed with SHA-1 over
     * PROVIDER_ID followed by T, then "1,T,sign" is Base64 encoded into AUTHORIZATION.
     */
    private Headers.Builder buildHeader() {
        long createTime = System.currentTimeMillis() / 1000;
        String sign = EncryptUtil.encryptSHA1ToString(PROVIDER_ID + createTime);
        String authStr = PROVIDER_ID + "," + createTime + "," + sign;
        String auth = Base64.encodeToString(authStr.getBytes(), Base64.DEFAULT);
        Headers.Builder builder = new Headers.Builder();
        builder.addHeader("AUTHORIZATION", auth);
        return builder;
    }

    /**
     * Every list key is added only when at least one element is a JSON object, and elements that
     * are not objects are skipped. "globalConfig" and "serverInfo" are added only when present as
     * objects. Empty data gives an empty map.
     */
    public static Map<String, Object> parseMediationConfig(JSONObject mediationData) {
        Map<String, Object> resultMap = new HashMap<>();

        //媒体应用下广告位信息
        JSONArray appBlockIdList = mediationData.optJSONArray("appBlockIdList");
        if (null != appBlockIdList && appBlockIdList.length() > 0) {
            List<AppBlockInfo> tempAppBlockIdList = new ArrayList<>();
            for (int i = 0, len = appBlockIdList.length(); i < len; i++) {
                JSONObject jsonObject = appBlockIdList.optJSONObject(i);
                if (null != jsonObject) {
                    AppBlockInfo appBlockInfo = new AppBlockInfo();
                    appBlockInfo.decode(jsonObject);
                    tempAppBlockIdList.add(appBlockInfo);
                }
            }
            if (!tempAppBlockIdList.isEmpty()) {
                resultMap.put("appBlockIdList", tempAppBlockIdList);
            }
        }

        //第三方媒体应用信息
        JSONArray thirdPartyAppInfo = mediationData.optJSONArray("thirdPartyAppInfo");
        if (null != thirdPartyAppInfo && thirdPartyAppInfo.length() > 0) {
            List<ThirdPartyAppInfo> tempThirdPartyAppInfo = new ArrayList<>();
            for (int i = 0, len = thirdPartyAppInfo.length(); i < len; i++) {
                JSONObject jsonObject = thirdPartyAppInfo.optJSONObject(i);
                if (null != jsonObject) {
                    ThirdPartyAppInfo appInfo = new ThirdPartyAppInfo();
                    appInfo.decode(jsonObject);
                    tempThirdPartyAppInfo.add(appInfo);
                }
            }
            if (!tempThirdPartyAppInfo.isEmpty()) {
                resultMap.put("thirdPartyAppInfo", tempThirdPartyAppInfo);
            }
        }

        //第三方媒体广告信息
        JSONArray thirdBlockList = mediationData.optJSONArray("thirdBlockList");
        if (null != thirdBlockList && thirdBlockList.length() > 0) {
            List<ThirdPartyBlockInfo> tempThirdBlockList = new ArrayList<>();
            for (int i = 0, len = thirdBlockList.length(); i < len; i++) {
                JSONObject jsonObject = thirdBlockList.optJSONObject(i);
                if (null != jsonObject) {
                    ThirdPartyBlockInfo partyBlockInfo = new ThirdPartyBlockInfo();
                    partyBlockInfo.decode(jsonObject);
                    tempThirdBlockList.add(partyBlockInfo);
                }
            }
            if (!tempThirdBlockList.isEmpty()) {
                resultMap.put("thirdBlockList", tempThirdBlockList);
            }
        }

        //全局配置信息
        JSONObject globalConfig = mediationData.optJSONObject("globalConfig");
        if (null != globalConfig) {
            GlobalConfig tempGlobalConfig = new GlobalConfig();
            tempGlobalConfig.decode(globalConfig);
            resultMap.put("globalConfig", tempGlobalConfig);
        }

        //服务器信息
        JSONObject serverInfo = mediationData.optJSONObject("serverInfo");
        if (null != serverInfo) {
            ServerInfo tempServerInfo = new ServerInfo();
            tempServerInfo.decode(serverInfo);
            resultMap.put("serverInfo", tempServerInfo);
        }

        return resultMap;
    }

    @Deprecated
    private String genUrl(String url, HashMap<String, Object> params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append("?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Values that are already JSONObject or JSONArray are nested as they are. If put throws, the
     * loop stops and the object built so far is still returned.
     */
    private String genEntity(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonObject.put(entry.getKey() + "", entry.getValue());
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "json data error for post");
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Cached across calls on the singleton. brandInt stays 0 unless a known brand matches, and
     * userAgent stays empty until a main-thread call fills it.
     */
    private String brand;
    private int brandInt = 0;
    private String model;
    private String userAgent = "";

    private JSONObject getDeviceJSONObj(Context context) {
        JSONObject json = new JSONObject();
        // 品牌整数化
        if (TextUtils.isEmpty(brand)) {
            brand = android.os.Build.BRAND;
            brand = ContextUtil.stringClean(brand);
            brand = brand.toLowerCase();
        }
        // A brand that is empty after cleaning becomes "UNKNOWN", which matches no case, so
        // brandInt stays 0. Only brandInt is ever sent, never the brand string.
        if (TextUtils.isEmpty(brand)) {
            brand = "UNKNOWN";
        } else {
            // A fixed set of lowercase brand names maps to the integers 4 through 14. Any other
            // brand leaves brandInt unchanged.
            switch (brand) {
                case "samsung":
                    brandInt = 4;
                    break;
                case "oppo":
                    brandInt = 5;
                    break;
                case "huawei":
                    brandInt = 6;
                    break;
                case "vivo":
                    brandInt = 7;
                    break;
                case "xiaomi":
                    brandInt = 8;
                    break;
                case "gionee":
                    brandInt = 9;
                    break;
                case "lenovo":
                    brandInt = 10;
                    break;
                case "tcl":
                    brandInt = 11;
                    break;
                case "lg":
                    brandInt = 12;
                    break;
                case "google":
                    brandInt = 13;
                    break;
                case "sony":
                    brandInt = 14;
                    break;
                default:
                    break;
            }
        }
        // 手机型号
        if (TextUtils.isEmpty(model)) {
            model = android.os.Build.MODEL;
            model = ContextUtil.stringClean(model);
            if ("".equals(model)) {
                model = "UNKNOWN";
            }
        }
        try {
            // The user agent is fetched only on the main looper's thread. Calls from other threads
            // send the cached value, which is "" until one main-thread call has filled it.
            if (android.os.Looper.getMainLooper() == android.os.Looper.myLooper()) {
                if (TextUtils.isEmpty(userAgent)) {
                    userAgent = SystemUtil.getUserAgent(context);
                }
            }
            json.put("ua", userAgent);
            json.put("brand", brandInt);
            json.put("model", model);
            json.put("platform", 1);
            json.put("version", android.os.Build.VERSION.RELEASE);
            int[] rs = SystemUtil.getResolution(context);
            // The first and second elements of getResolution are joined with '*', for example
            // "1080*1920".
            json.put("resolution", rs[0] + "*" + rs[1]);
            json.put("operator", SystemUtil.getOperator(context));
            json.put("net", SystemUtil.getNetworkType(context));
            // Without READ_PHONE_STATE permission the device id is sent as "-1".
            if (ContextUtil.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                json.put("deviceId", SystemUtil.getIMEI(context));
            } else {
                json.put("deviceId", "-1");
            }
            json.put("imsi", ContextUtil.getIMEI(context));
            json.put("andriodId", SystemUtil.getAndroidId(context));
            String mac = DeviceUtil.getMacAddress(context);
            json.put("mac", mac);
            String dir = SystemUtil.getScreenDirection(context);
            json.put("screenDirection", dir);
            String screenSize = SystemUtil.getPhysicalScreenSize(context);
            json.put("screenSize", screenSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 从服务器获取时间
     */
    public void getServerTime() {
        // GETs CONFIG_HOST only to read the Date header, then stores server time minus local time
        // in ClientProperties.sDraftTime. A server 5000 ms ahead stores 5000. A missing or
        // unparsable header is caught and leaves the old offset, and a transport failure is
        // ignored.
        String url = ValretixAdsConfig.CONFIG_HOST;
        mClient.newCall(url).execute(new Callback() {
            @Override
            public void onResponse(Response response) {
                try {
                    Map<String, List<String>> heads = response.getHeaders();
                    List<String> date = heads.get("Date");
                    Date d = new Date(date.get(0));
                    long serverTime = d.getTime();
                    ClientProperties.sDraftTime = serverTime - System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }
}
