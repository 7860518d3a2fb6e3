/*
 * Wraps the UnityAds singleton for one rewarded placement, tracks its state in mStatus, and queues
 * load listeners until that state becomes READY or ERROR. loadAd initializes the SDK once, adds
 * the listener and flushes the queue. SDK callbacks change the state and flush again, so each
 * queued listener gets at most one onVideoLoad or onError and is then dropped. show plays the
 * recorded zone and keeps the interaction listener until the finish callback clears it.
 */
package com.valretix.platform.unity;

import android.app.Activity;
import android.os.Build;

import com.valretix.common.utils.LogUtil;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UnityAdWrapper {
    private static final String TAG = "ValretixAds_" + UnityAdWrapper.class.getSimpleName();

    /**
     * INTI and FINISH never trigger a flush, so listeners added in those states wait for READY or
     * ERROR.
     */
    private static final int INTI = 1, FINISH = 2, READY = 3, ERROR = 4;
    private int mStatus = INTI;

    public interface AdLoadListener {
        void onVideoLoad();

        void onError(String msg);
    }

    public interface AdInteractionListener {
        void onClicked();

        void onAdShow();

        void onVideoComplete();

        void onSkip();

        void onError(String msg);
    }

    /**
     * Only placements in this list set READY, record the zone, or flush on NO_FILL.
     */
    private String[] mZoneIds = {"rewardedVideo"};
    private String rewardZoneId;

    private boolean hasInit = false;
    /**
     * This list is only touched inside the synchronized addLoadListener and refreshLoadStatus,
     * which lock on the instance.
     */
    private final List<AdLoadListener> mAdLoadListeners = new LinkedList<>();

    private AdInteractionListener mShowingInteractionListener;


    private UnityAdWrapper() {

    }

    public static UnityAdWrapper getInstance() {
        return SingleTon.instance;
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class SingleTon {
        private static UnityAdWrapper instance = new UnityAdWrapper();
    }

    /**
     * Initialization is double-checked under the class lock, and hasInit is set at the end of
     * initialize. Because the new listener is flushed at once, a listener added while READY gets
     * onVideoLoad before loadAd returns.
     */
    public void loadAd(Activity context, String gameId, AdLoadListener loadListener) {
        if (!hasInit) {
            synchronized (UnityAdWrapper.class) {
                if (!hasInit) {
                    initialize(context, gameId);
                }
            }
        }
        addLoadListener(loadListener);
        refreshLoadStatus("");
    }

    private synchronized void addLoadListener(AdLoadListener loadListener) {
        mAdLoadListeners.add(loadListener);
    }

    private synchronized void refreshLoadStatus(String errMsg) {
        // The loop runs over a copy so that removing entries from the real list does not break
        // iteration. remove succeeds once per entry, so a listener added twice is called twice.
        // For example, two queued listeners with status READY both get onVideoLoad and the list
        // ends up empty, while with INTI or FINISH both stay queued.
        for (Iterator<AdLoadListener> iterator = new LinkedList<>(mAdLoadListeners).iterator(); iterator.hasNext(); ) {
            AdLoadListener listener = iterator.next();
            if (mStatus == READY && mAdLoadListeners.remove(listener)) {
                listener.onVideoLoad();
            } else if (mStatus == ERROR && mAdLoadListeners.remove(listener)) {
                listener.onError(errMsg);
            }
        }
    }

    public void show(Activity activity, AdInteractionListener adInteractionListener) {
        // rewardZoneId is only set by onUnityAdsReady, so calling show before that reports the
        // error to the listener synchronously.
        if (hasInit && UnityAds.isReady(rewardZoneId)) {
            // Any earlier listener that has not finished is replaced and gets no further
            // callbacks.
            mShowingInteractionListener = adInteractionListener;
            UnityAds.show(activity, rewardZoneId);
        } else {
            LogUtil.w(TAG, "not ready but call show");
            if (adInteractionListener != null) {
                adInteractionListener.onError("not ready but call show");
            }
        }
    }

    /**
     * zoneId must be non-null because equals is called on it.
     */
    private boolean isWeNeedZoneId(String zoneId) {
        for (String it : mZoneIds) {
            if (zoneId.equals(it)) {
                return true;
            }
        }
        return false;
    }

    private void initialize(Activity activity, String gameId) {
        LogUtil.i(TAG, "initialize, game id : " + gameId);
        // This marks ERROR and fails the listeners already queued, but initialization continues
        // anyway. The current loadAd listener is added after initialize returns, so the following
        // flush gives it onError with an empty message.
        if (!UnityAds.isSupported() && Build.VERSION.SDK_INT > 16) {
            LogUtil.w(TAG, "The device isn't supported");
            mStatus = ERROR;
            refreshLoadStatus("The device isn't supported");
        }
        UnityAds.initialize(activity, gameId, new IUnityAdsExtendedListener() {
            @Override
            public void onUnityAdsClick(String zoneId) {
                LogUtil.d(TAG, "onUnityAdsClick");
                if (mShowingInteractionListener != null) {
                    mShowingInteractionListener.onClicked();
                }
            }

            @Override
            public void onUnityAdsPlacementStateChanged(String zoneId,
                                                        UnityAds.PlacementState oldState,
                                                        UnityAds.PlacementState newState) {
                switch (newState) {
                    // NO_FILL sets ERROR for any zone but flushes only for a listed zone, whereas
                    // DISABLED flushes for every zone.
                    case NO_FILL:
                        mStatus = ERROR;
                        if (isWeNeedZoneId(zoneId)) {
                            refreshLoadStatus("NO_FILL");
                        }
                        break;
                    case DISABLED:
                        mStatus = ERROR;
                        refreshLoadStatus("DISABLED");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onUnityAdsReady(String zoneId) {
                LogUtil.d(TAG, "onUnityAdsReady " + zoneId);
                // Only a listed placement sets READY, records the zone and flushes.
                if (isWeNeedZoneId(zoneId)) {
                    mStatus = READY;
                    rewardZoneId = zoneId;
                    refreshLoadStatus("");
                }
            }

            @Override
            public void onUnityAdsStart(String zoneId) {
                LogUtil.d(TAG, "unityAds start " + zoneId);
                if (mShowingInteractionListener != null) {
                    mShowingInteractionListener.onAdShow();
                }
            }

            @Override
            public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
                LogUtil.d(TAG, "finish : " + result);
                // FINISH stops flushes until the next ready or error event. The listener is
                // cleared after dispatch, so later finishes do not reach it.
                mStatus = FINISH;
                if (mShowingInteractionListener == null) {
                    return;
                }
                switch (result) {
                    case ERROR:
                        mShowingInteractionListener.onError("play failed");
                        break;
                    case COMPLETED:
                        mShowingInteractionListener.onVideoComplete();
                        break;
                    case SKIPPED:
                        mShowingInteractionListener.onSkip();
                        break;
                    default:
                        break;
                }
                mShowingInteractionListener = null;
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                LogUtil.w(TAG, "error : " + error + " " + message);
                // Any SDK error fails every queued listener, using the SDK's message.
                mStatus = ERROR;
                refreshLoadStatus(message);
            }
        });


        // hasInit is set only after the SDK listener has been registered.
        hasInit = true;
    }

}
