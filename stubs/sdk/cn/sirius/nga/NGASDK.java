/*
 * Stand-in for Aliyun NGA's NGASDK (the real SDK cannot be had here): a plain, small working replacement.
 * init() with an "appId" in its map succeeds on the main Looper (an empty one fails). loadAd() then loads the ad
 * named by the properties and reports onRequestAd and onReadyAd with its controller on the main Looper; before init,
 * or with an empty app or position id, it reports onErrorAd. The controllers show the ad (InsertAd, VideoAd).
 */
package cn.sirius.nga;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;

import java.util.Map;

public class NGASDK {
    /** Error codes of the stand-in, given to onErrorAd. */
    static final int ERROR_NOT_INITIALIZED = 1;
    static final int ERROR_INVALID_ID = 2;
    static final int ERROR_SHOW = 3;

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean mInitialized;

    public interface InitCallback {

        void success();

        void fail(Throwable throwable);
    }

    NGASDK() {
    }

    public void init(Activity activity, Map<String, String> config, final InitCallback callback) {
        final String appId = config == null ? null : config.get("appId");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.fail(new IllegalArgumentException("appId is empty"));
                    return;
                }
                mInitialized = true;
                callback.success();
            }
        });
    }

    public void loadAd(final NGAInsertProperties properties) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                NGAInsertListener listener = properties.getListener();
                if (listener == null) {
                    return;
                }
                String error = check(properties.getAppId(), properties.getPosId());
                if (error != null) {
                    listener.onErrorAd(mInitialized ? ERROR_INVALID_ID : ERROR_NOT_INITIALIZED, error);
                    return;
                }
                listener.onRequestAd();
                listener.onReadyAd(new InsertAd(properties));
            }
        });
    }

    public void loadAd(final NGAVideoProperties properties) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                NGAVideoListener listener = properties.getListener();
                if (listener == null) {
                    return;
                }
                String error = check(properties.getAppId(), properties.getPosId());
                if (error != null) {
                    listener.onErrorAd(mInitialized ? ERROR_INVALID_ID : ERROR_NOT_INITIALIZED, error);
                    return;
                }
                listener.onRequestAd();
                listener.onReadyAd(new VideoAd(properties));
            }
        });
    }

    /**
     * Null when a load may go ahead, else why not.
     */
    private String check(String appId, String posId) {
        if (!mInitialized) {
            return "NGASDK is not initialized";
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            return "appId or posId is empty";
        }
        return null;
    }
}
