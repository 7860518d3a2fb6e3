/*
 * Holds the state that every banner platform shares: the third-party key, secret and block id, the
 * extra params, the block id of ours it is bound to, and the latest status. Subclasses implement
 * load, show and the DSP name and version, and report through the package-private helpers.
 * refreshLifeCycle stores a status and forwards it to PlatformStatusListener, reportEvent sends an
 * event to ReportHelper, and reportClick sends CLICK without changing the stored status. Every
 * notification carries getLockOurBlockId and getId, so the bound block id travels with each
 * result.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.bean.BannerExtraParams;
import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.PlatformStatusListener;

public abstract class BaseBannerPlatform implements IPlatform {

    private static final String TAG = "ValretixAds_" + BaseBannerPlatform.class.getSimpleName();

    /**
     * 广方ID(第三方平台的Key)
     */
    private String mThirdAppKey;

    private String mAppSecret;

    /**
     * 第三方广告位id(广告位id)
     */
    private String mThirdBlockId;
    /**
     * 额外的参数
     */
    private BannerExtraParams mExtraParams = new BannerExtraParams();

    /**
     * Empty until bind, and it keeps the last bound value after unbind.
     */
    private String mOurBlockId = "";

    private boolean isBind = false;

    /**
     * 记录广告状态
     */
    private int mStatus;


    public BaseBannerPlatform(String appKey, String appSecret, String thirdBlockId) {
        mThirdAppKey = appKey;
        mThirdBlockId = thirdBlockId;
        mAppSecret = appSecret;
        LogUtil.i(TAG, "new " + this.getClass().getSimpleName() + " appKey=" + getThirdAppKey()
                + ", ThirdBlockId=" + getThirdBlockId());
    }


    public void setExtraParams(BannerExtraParams extraParams) {
        mExtraParams = extraParams;
    }

    public BannerExtraParams getExtraParams() {
        return mExtraParams;
    }

    public String getThirdAppKey() {
        return mThirdAppKey;
    }

    public String getThirdBlockId() {
        return mThirdBlockId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getLockOurBlockId() {
        return mOurBlockId;
    }

    /**
     * Joins the two with one space, e.g. key "k1" and block "b2" give "k1 b2"; a null part shows
     * up as "null" through string concatenation.
     */
    public static String generateId(String appKey, String thirdBlockId) {
        return appKey + " " + thirdBlockId;
    }

    public boolean isBindByBlock(String blockId) {
        // Stays true for the old block id even after unbind, since unbind only resets the flag; a
        // null argument gives false.
        return mOurBlockId.equals(blockId);
    }

    public boolean isNoBind() {
        return !isBind;
    }

    /**
     * 绑定平台类
     *
     * @param blockId 广告位id
     */
    public synchronized void bind(String blockId) {
        // The first bind wins: any later bind is logged and ignored until unbind is called.
        if (!isBind) {
            mOurBlockId = blockId;
            isBind = true;
        } else {
            LogUtil.i(TAG, this.getClass().getName()
                    + " have already been bind by " + mOurBlockId);
        }
    }

    public synchronized void unbind() {
        isBind = false;
    }

    @Override
    public String getId() {
        return generateId(mThirdAppKey, mThirdBlockId);
    }

    /**
     * 广告加载
     */
    public abstract void load(@NonNull Activity mActivity);

    /**
     * 广告显示
     */
    public abstract void show(@NonNull ViewGroup container, @NonNull Activity activity);


    public abstract String getDspName();

    /**
     * 获取广方sdk的版本号
     *
     * @return
     */
    public abstract String getDspVersion();

    /**
     * 获取广告状态
     *
     * @return
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 刷新广告状态
     *
     * @param status
     */
    void refreshLifeCycle(int status) {
        refreshLifeCycle(status, null);
    }

    /**
     * 刷新广告状态
     *
     * @param status
     * @param message
     */
    void refreshLifeCycle(int status, String message) {
        // The status is stored before notifying, so a listener that calls getStatus already sees
        // the new value.
        mStatus = status;
        // null picks the notify overload without a message; an empty string is still sent as a
        // message.
        if (message == null) {
            PlatformStatusListener.get().notifyStatus(getLockOurBlockId(), getId(), mStatus);
        } else {
            PlatformStatusListener.get()
                    .notifyStatus(getLockOurBlockId(), getId(), mStatus, message);
        }
    }

    /**
     * 广告上报
     *
     * @param eventType
     */
    void reportEvent(String eventType) {
        // dspId 为 广方渠道
        // dspVersion 为广方渠道 sdk版本
        String currentName = getDspName() == null ? "" : getDspName();
        // A null name or version is reported as an empty string.
        String currentVersion = getDspVersion() == null ? "" : getDspVersion();

        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType(eventType)
                .setDspId(currentName)
                .setDspVersion(currentVersion)
                .setBlockId(getLockOurBlockId());
        ReportHelper.getInstance().reportBanner(builder);
    }

    /**
     * 广告点击上报
     */
    void reportClick() {
        // CLICK is never stored in mStatus, so clicks do not affect the status check in show.
        PlatformStatusListener.get().notifyStatus(getLockOurBlockId(), getId(), PlatformStatusListener.CLICK);
    }

}
