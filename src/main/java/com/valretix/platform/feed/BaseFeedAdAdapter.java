package com.valretix.platform.feed;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valretix.ads.api.FeedAdInteractionListener;
import com.valretix.ads.api.FeedAdLoadListener;
import com.valretix.core.bean.AdRequest;
import com.valretix.factory.PlatformGroupName;

import java.util.List;

/**
 * Base class for feed ad adapter.
 *
 */
public abstract class BaseFeedAdAdapter {

    String mSolicitedPlatformName;
    String mRealPlatformName;
    String mThirdPartyAppKey;

    String mThirdPartyAppSecret;

    String mThirdPartyBlockId;

    int mPlatformLevel;

    private Handler mMainHandler;

    /**
     * Derives mPlatformLevel from the solicited platform name once, at construction. The handler
     * is bound to the main looper, so tasks sent through postTask run on the UI thread whatever
     * thread builds the adapter.
     */
    public BaseFeedAdAdapter(String solicitedPlatformName, String thirdPartyAppKey, String thirdPartyAppSecret,
                             String thirdPartyBlockId) {
        mSolicitedPlatformName = solicitedPlatformName;
        mThirdPartyAppKey = thirdPartyAppKey;
        mThirdPartyAppSecret = thirdPartyAppSecret;
        mThirdPartyBlockId = thirdPartyBlockId;
        PlatformGroupName platformGroupName = new PlatformGroupName(solicitedPlatformName);
        mPlatformLevel = platformGroupName.getLevel();

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public abstract boolean isIncludeOk();

    public abstract int getStatusCode();

    public abstract boolean isTimeout();

    protected boolean isSupportMultiInstance() {
        return true;
    }

    /**
     * Always queued, never run inline, even when called on the main thread. The task runs on a
     * later turn of the main loop.
     */
    public void postTask(Runnable runnable) {
        postTask(runnable, 0);
    }

    public void postTask(Runnable runnable, long delayMillis) {
        mMainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Preload ad according to the specific block id.
     */
    public abstract void preload(Context context, AdRequest adRequest, FeedAdLoadListener feedAdLoadListener);

    /**
     * Register view for interaction.
     *
     * @param listItemView          The list item view that holds the ad
     * @param adContainer           Container for showing ad
     * @param clickInteractViews    The views which are clickable
     * @param creativeInteractViews The creative views which are clickable
     * @param thirdPartyFeedAd      The third party feed ad
     * @param interactionListener   Interaction listener
     */
    public abstract void registerViewForInteraction(ViewGroup listItemView, ViewGroup adContainer,
                                                    List<View> clickInteractViews, List<View> creativeInteractViews, Object thirdPartyFeedAd,
                                                    FeedAdInteractionListener interactionListener);

    /**
     * The specific implements should release the resources if necessary.
     */
    public abstract void release(Object thirdPartyFeedAd);

    /**
     * 判断信息流广告是否已出现在用户可见窗口中
     *
     * @return true表示已展示给用户
     */
    public boolean isVisibleToUser(View currentItemView) {
        // A VISIBLE view scrolled fully out of its parent has no local visible rect, so it
        // counts as not shown, as does width 0. Null, INVISIBLE and GONE also count as not shown.
        if (currentItemView != null && currentItemView.getVisibility() == View.VISIBLE) {
            mItemViewRect = new Rect();
            boolean hasVisibleRect = currentItemView.getLocalVisibleRect(mItemViewRect);
            return hasVisibleRect && mItemViewRect.width() > 0;
        }
        return false;
    }

    private Rect mItemViewRect;

    /**
     * Example: platform "X", key "k1", block "b2" gives "X:k1:b2". A null field shows as "null".
     * The app secret is not part of the id.
     */
    public String getId() {
        return mSolicitedPlatformName + ":" + mThirdPartyAppKey + ":" + mThirdPartyBlockId;
    }

}
