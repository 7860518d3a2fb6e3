/*
 * Plays a cached ad video full screen, then shows an end-card page, and reports each stage to the
 * SDK singleton and to tracking URLs. onCreate takes the first ad from the config processor and
 * stacks up to three layers in a FrameLayout: the optional in-app browser, the landing page and
 * the video. It then posts UPDATEVIEW so that UIHandler calls updateView, which sets the screen
 * orientation from the video's size and starts playback. Once the video is prepared, a pool thread
 * counts mProgress from 0 to 1000 in steps of duration/1000 ms and fires the reward at
 * triggerReward. When the video completes or is closed, a message loads either the unzipped
 * index.html or the configured page, whose JavaScript bridge and buttons lead to replay, download,
 * store or browser jumps, or the CLOSE message that restores the volume and finishes. The volatile
 * flags mProgress, mPause and mReplayReward are shared between the UI thread and the progress
 * thread.
 */
package com.valretix.adx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.listener.AdxAdShowListener;
import com.valretix.adx.listener.AdxJavaScriptListener;
import com.valretix.adx.view.AdxJavaScriptInterface;
import com.valretix.adx.view.ProgressBarView;
import com.valretix.adx.view.StateView;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ResourceUtil;
import com.valretix.common.utils.ThreadPoolExecutorManager;
import com.valretix.common.utils.ToastUtil;
import com.valretix.common.utils.ZipUtil;
import com.valretix.core.ClientProperties;
import com.valretix.core.config.VideoConfigManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Full-screen rewarded video activity. It reads only the block id from its intent; the ad itself
 * comes from AdxAdVideoSDK's config processor, and every result goes back through AdxAdVideoSDK
 * callbacks.
 */
@SuppressLint("LongLogTag")
public class AdxVideoActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ValretixAds_ADXVideoActivity";

    // 视频播放
    private VideoView mVideoView;
    /**
     * Always created, even when the progress button is hidden, because progressBarRefresh and
     * UIHandler call setProgress on it without checking.
     */
    private ProgressBarView mProgressBarView;
    /**
     * Playback position in milliseconds, saved by onPause and passed to seekTo in onResume.
     */
    private int currentPlayTime = 0;// 标记视频播放点
    /**
     * Progress in thousandths of the video, from 0 to 1000. Writing -1 makes the progress thread
     * leave its loop. Both the UI thread and the pool thread write it, which is why it is
     * volatile.
     */
    private volatile int mProgress = 0;// 进度条进度，-1 表示停止
    /**
     * Per-mille position saved in onPause, with 50 added, and copied back into mProgress by
     * onResume.
     */
    private int progressTemp = 0;

    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_BLOCK_ID = "extra_block_id";

    private AdData.AdInfo mAdInfo;
    private RelativeLayout mVideoParentView;// 声明视频,特殊暂停按钮父布局对象

    // 激励型
    private RelativeLayout mLoadingPageParentView;// 声明webview,button父布局
    private WebView mWvLandingPage;// 声明Html加载Webview
    /**
     * True while the end-card page is showing. onResume does not restart the video while it is
     * set, and the browser's back button uses it to choose which layer to bring back.
     */
    private boolean mHtmlState = false; // 用来判断html加载状态

    /**
     * While true, the progress thread loops without counting. It is set by onPause, by the in-app
     * browser jumps and by the mobile-network download dialog.
     */
    private volatile boolean mPause = false;// 用来判断视频是否暂停
    /**
     * Set by replay(). The next prepare or resume resets mProgress to 0 and clears it, and
     * updateView reports a review instead of a first start.
     */
    private boolean mReplay = false;// 重播，重置progress

    /**
     * Milliseconds per progress step, so that 1000 steps span the whole video. For example, a
     * 30000 ms video gives 30 ms per step.
     */
    private long mDelay = 0;// 进度条每步的间隔(毫秒)
    /**
     * Once true, no reward fires. It is set after the first reward and by replay(), so a replayed
     * video never rewards a second time.
     */
    private volatile boolean mReplayReward = false;// replay不触发奖励
    /**
     * 800 of 1000 steps is 80% of the bar. For a 30 s video this point comes after about 24 s of
     * counting.
     */
    private int triggerReward = 800;//触发奖励的进度点，单位为千分之一

    private RelativeLayout mBtnControlParentView;// 激励型html下声明按钮布局

    // 音量控制
    private AudioManager mAudioManager;
    /**
     * Music-stream volume read at startup. CLOSE restores it, and it also chooses the mute
     * button's first icon, where 0 shows the muted icon.
     */
    private int mVolume = 0;
    /**
     * Volume saved just before muting with the button. A value of 0 means there is nothing to
     * restore when unmuting.
     */
    private int mTempVolume = 0;
    /**
     * "on" means the sound is muted and the muted icon is shown; "off" means the opposite.
     * voiceControl toggles between the two.
     */
    private String mAudioState;

    // 内部浏览
    private WebView mWvBrowser;// 声明浏览器
    /**
     * Exists only for the DIY-browser jump type and stays null otherwise, which is why most uses
     * check it for null first.
     */
    private RelativeLayout mSystemWebViewParentView;

    private AdxAdShowListener mAdxAdShowListener;// 广告状态回调
    private String mBlockId;

    /**
     * Carries every screen change (play, unzip, landing page, browser, close) as a message, so
     * each one runs later on the main thread.
     */
    private UIHandler mHandler;
    /**
     * Message codes dispatched by UIHandler.handleMessage.
     */
    private static final int UPDATEVIEW = 1;
    private static final int UNZIP = 2;
    private static final int HTML = 3;
    private static final int CLOSE = 4;
    private static final int WEBVIEW = 5;
    private static final int PROGRESS_UPDATE = 6;
    private static final int HTML_WEBVIEW = 7;

    /**
     * Builds the event listener, loads the ad, fails early if there is none, and then builds the
     * window and its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "ADXVideoActivity onCreateView");
        // Created first because initViews posts UPDATEVIEW and delayed runnables to it.
        mHandler = new UIHandler(this);

        mBlockId = getIntent().getStringExtra(EXTRA_BLOCK_ID);
        long currentTime = System.currentTimeMillis();
        // Turns playback events into reports: tracking-URL lists go through ReportHelper, coded
        // events through AdxReportHelper, and results go to AdxAdVideoSDK. Each method reads the
        // mAdInfo field rather than its parameter.
        mAdxAdShowListener = new AdxAdShowListener() {

            @Override
            public void onVideoStart(AdData.AdInfo adInfo) {
                // 视频第一次播放，回调
                if (null != mAdInfo.getEventTraking().getReportDataShowUrls()
                        && !mAdInfo.getEventTraking().getReportDataShowUrls().isEmpty()) {
                    for (String reportUrl : mAdInfo.getEventTraking().getReportDataShowUrls()) {
                        ReportHelper.getInstance().reportToDsp(reportUrl);
                    }
                }
                LogUtil.d(TAG, "onVideoStart---------->");
                AdxReportHelper.report(mAdInfo, mBlockId, "05"); // 汇报上报视频展示
                AdxAdVideoSDK.getInstance().onAdShow(AdxVideoActivity.this, mBlockId);
            }

            @Override
            public void onVideoOver(AdData.AdInfo adInfo) {
                // 视频播放结束，回调
                LogUtil.d(TAG, "onVideoOver---------->");
                AdxReportHelper.report(mAdInfo, mBlockId, "07"); // 汇报上报视频播放结束
                if (null != mAdInfo.getEventTraking().getReportDataVideoEndUrls()
                        && !mAdInfo.getEventTraking().getReportDataVideoEndUrls().isEmpty()) {
                    for (String reportUrl : mAdInfo.getEventTraking().getReportDataVideoEndUrls()) {
                        ReportHelper.getInstance().reportToDsp(reportUrl);
                    }
                }
            }

            @Override
            public void onVideoReward(AdData.AdInfo adInfo) {
                // 触发视频奖励，回调
                AdxReportHelper.report(mAdInfo, mBlockId, "08");
                AdxAdVideoSDK.getInstance().onAdReward(AdxVideoActivity.this, mBlockId);
            }

            @Override
            public void onVideoClick(AdData.AdInfo adInfo) {
                // 视频播放点击，回调
                LogUtil.d(TAG, "onVideoClicked---------->");
                if (null != mAdInfo.getEventTraking().getReportDataClickUrls()
                        && !mAdInfo.getEventTraking().getReportDataClickUrls().isEmpty()) {
                    for (String reportUrl : mAdInfo.getEventTraking().getReportDataClickUrls()) {
                        ReportHelper.getInstance().reportToDsp(reportUrl);
                    }
                }
                AdxReportHelper.report(mAdInfo, mBlockId, "06");
                AdxAdVideoSDK.getInstance().onAdClick(AdxVideoActivity.this, mBlockId);
            }

            @Override
            public void onHtmlStart(AdData.AdInfo adInfo) {
                // 落地页，广告Html开始加载，回调
                LogUtil.d(TAG, "onHtmlStart---------->");

            }

            @Override
            public void onHtmlEnd(AdData.AdInfo adInfo) {
                // 落地页，广告Html播放结束，回调
                if (null != mAdInfo.getEventTraking().getReportHtmlClosetUrls()
                        && !mAdInfo.getEventTraking().getReportHtmlClosetUrls().isEmpty()) {
                    for (String reportUrl : mAdInfo.getEventTraking().getReportHtmlClosetUrls()) {
                        ReportHelper.getInstance().reportToDsp(reportUrl);
                    }
                }
                // The SDK is told the ad closed from here, and CLOSE in UIHandler is the only
                // caller, so every path that finishes through CLOSE reports a close.
                AdxAdVideoSDK.getInstance().onAdClose(AdxVideoActivity.this, mBlockId);
            }

            @Override
            public void onHtmlClick(AdData.AdInfo adInfo) {
                // 落地页，广告Html点击，回调
                LogUtil.d(TAG, "onHtmlClick---------->");
                if (null != mAdInfo.getEventTraking().getReportDataClickUrls()
                        && !mAdInfo.getEventTraking().getReportDataClickUrls().isEmpty()) {
                    for (String reportUrl : mAdInfo.getEventTraking().getReportDataClickUrls()) {
                        ReportHelper.getInstance().reportToDsp(reportUrl);
                    }
                }
                // Landing-page clicks use the same tracking URLs, code and SDK callback as video
                // clicks.
                AdxReportHelper.report(mAdInfo, mBlockId, "06");
                AdxAdVideoSDK.getInstance().onAdClick(AdxVideoActivity.this, mBlockId);
            }

            @Override
            public void onVideoReview(AdData.AdInfo adInfo) {
                AdxReportHelper.report(mAdInfo, mBlockId, "09");
            }

            @Override
            public void onPlayFailed(AdData.AdInfo adInfo) {
                // Reports the failure and finishes. onCreate calls this with null, which works
                // because the body only uses mBlockId.
                AdxAdVideoSDK.getInstance().onPlayFailed(AdxVideoActivity.this, mBlockId);
                finish();
            }
        };

        VideoConfigManager processor = AdxAdVideoSDK.getInstance().getConfigProcessor();
        if (null != processor) {
            try {
                // Takes the first ad info from a clone of the processor's ad data. Any exception,
                // such as null data or an empty list, is printed and leaves mAdInfo null.
                mAdInfo = processor.getAdData().clone().getAdInfos().get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without an ad the activity reports the failure and finishes before any view is built.
        if (null == mAdInfo) {
            mAdxAdShowListener.onPlayFailed(null);
            return;
        }

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested here, before initViews calls setContentView, because
        // Android only accepts window features before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initVariables();
        initViews();
        long currentTime2 = System.currentTimeMillis();
        LogUtil.d(TAG, "onCrate time-->" + (currentTime2 - currentTime));
    }

    /**
     * Reads the volume once. If no AudioManager is available, mVolume stays 0, so the mute button
     * starts in the muted state.
     */
    private void initVariables() {
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null != mAudioManager) {
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * FrameLayout draws children in the order they are added, so the video layer added last sits
     * on top of the landing page, which sits on top of the browser. Visibility alone decides which
     * layer is seen. The video views are built now, and the two web layers fill in 2 s later.
     */
    private void initViews() {
        long currentTime = System.currentTimeMillis();
        FrameLayout rootView = new FrameLayout(getApplicationContext());

        rootView.setFocusable(true);
        rootView.requestFocus(FrameLayout.FOCUS_DOWN);// 让控件获取焦点
        rootView.setBackgroundColor(Color.BLACK);
        setContentView(rootView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The browser layer is only created for the DIY-browser jump type.
        if (AdData.JUMP_TYPE_DIY_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {
            mSystemWebViewParentView = new RelativeLayout(getApplicationContext());
            LayoutParams webviewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootView.addView(mSystemWebViewParentView, webviewLayoutParams);
        }

        mLoadingPageParentView = new RelativeLayout(getApplicationContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.addView(mLoadingPageParentView, lp);

        // 初始化视频展示
        mVideoParentView = new RelativeLayout(getApplicationContext());
        rootView.addView(mVideoParentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Each init method adds to a parent created above, so these calls must stay after the
        // three layers are created.
        initVideoView();
        initLoadingPageView();
        initSystemWebView();

        // 打开视频
        Message itemMsg = Message.obtain();
        itemMsg.what = UPDATEVIEW;
        mHandler.sendMessage(itemMsg);

        long currentTime2 = System.currentTimeMillis();
        LogUtil.d(TAG, "initView Time-->" + (currentTime2 - currentTime));
    }

    /**
     * Builds the VideoView and its optional overlay buttons. Each button gets a framework id that
     * onClick switches on: closeButton goes to closeVideo, button1 to downloadVideo and button2 to
     * voiceControl.
     */
    private void initVideoView() {
        mVideoView = new VideoView(this);// 声明视频播放对象
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and no end card is loaded after a playback error.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.e(TAG, "Video play error, what=" + what + ", extra=" + extra);
                return true;
            }
        });

        //视频控件对齐方式
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoParentView.addView(mVideoView, layoutParams);// 视频全屏展示

        // 视频关闭按钮
        if (mAdInfo.getExtraInfo().isShowCloseButton()) {
            StateView stateView = new StateView(getApplicationContext());
            stateView.setId(android.R.id.closeButton);
            stateView.requestFocus();
            stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close.png"),
                    ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close.png"));
            RelativeLayout.LayoutParams closeButtonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            stateView.setVisibility(View.VISIBLE);
            stateView.setOnClickListener(this);
            mVideoParentView.addView(stateView, closeButtonLp);
        }
        // 视频下载按钮
        if (mAdInfo.getExtraInfo().isShowDownloadButton()) {
            StateView stateView = new StateView(getApplicationContext());
            stateView.setId(android.R.id.button1);
            stateView.requestFocus();
            stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_download_button.png"),
                    ResourceUtil.getDrawableResource(getApplicationContext(), "adx_download_button.png"));
            RelativeLayout.LayoutParams downloadParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            downloadParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            downloadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            stateView.setVisibility(View.VISIBLE);
            stateView.setOnClickListener(this);
            mVideoParentView.addView(stateView, downloadParams);
        }
        // 静音功能
        if (mAdInfo.getExtraInfo().isShowMuteButton()) {
            StateView stateView = new StateView(getApplicationContext());
            stateView.setId(android.R.id.button2);
            stateView.setOnClickListener(this);
            stateView.requestFocus();
            if (null != mAudioManager) {
                if (0 == mVolume) {
                    stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"));
                    mAudioState = "on";
                } else {
                    stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"));
                    mAudioState = "off";
                }
            } else {
                if (0 == mVolume) {
                    stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"));
                    mAudioState = "on";
                } else {
                    stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"));
                    mAudioState = "off";
                }
            }
            LayoutParams muteBtnLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            muteBtnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            muteBtnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mVideoParentView.addView(stateView, muteBtnLayoutParam);
        }

        // 添加视频播放进度
        mProgressBarView = new ProgressBarView(getApplicationContext());
        // The bar is only attached to the screen when the ad asks for it; otherwise it exists off
        // screen.
        if (mAdInfo.getExtraInfo().isShowProgressButton()) {
            mProgressBarView.setId(android.R.id.progress);
            mProgressBarView.setBackgroundColor(Color.TRANSPARENT);
            LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mVideoParentView.addView(mProgressBarView, progressBarLayoutParams);
        }
    }

    /**
     * Runs 2000 ms after startup, so mWvLandingPage stays null until then, and loadHtml returns
     * early if the video ends before that. Builds a JavaScript-enabled WebView and, for the URL or
     * inline-markup case, a layer of close and replay buttons. The layer is hidden at the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initLoadingPageView() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadingPageParentView.setBackgroundColor(Color.WHITE);// 设置父布局背景白色
                mWvLandingPage = new WebView(getApplicationContext());// 声明WebView对象
                mWvLandingPage.requestFocus();
                mWvLandingPage.getSettings().setJavaScriptEnabled(true);
                mWvLandingPage.getSettings().setSupportZoom(true);// 可缩放
                mWvLandingPage.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                mWvLandingPage.getSettings().setLoadWithOverviewMode(true);
                mWvLandingPage.getSettings().setUseWideViewPort(true);
                LayoutParams wvLandingPageLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                wvLandingPageLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mLoadingPageParentView.addView(mWvLandingPage, wvLandingPageLp);// 让webview加载父布局

                // html链接方式下加载关闭与重播按钮
                if (!TextUtils.isEmpty(mAdInfo.getExtraInfo().getHtmlUrl())
                        && !mAdInfo.getExtraInfo().getHtmlUrl().endsWith(".zip")) {// 加载html链接
                    // A full-size transparent layer above the WebView. Taps on it that its two
                    // buttons do not take go to onClick under id button1, which runs
                    // downloadVideo.
                    mBtnControlParentView = new RelativeLayout(AdxVideoActivity.this);
                    mBtnControlParentView.setId(android.R.id.button1);
                    mBtnControlParentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));// 设置按钮父布局背景透明
                    mBtnControlParentView.setOnClickListener(AdxVideoActivity.this);
                    RelativeLayout.LayoutParams mbtnLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    mLoadingPageParentView.addView(mBtnControlParentView, mbtnLp);// 让父布局加载按钮布局

                    // An 8 dp margin converted to pixels for the current screen density.
                    int margin = DensityUtil.dip2px(AdxVideoActivity.this, 8.0F);

                    StateView stateView = new StateView(getApplicationContext());
                    stateView.setId(android.R.id.closeButton);
                    stateView.requestFocus();
                    stateView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close.png"));
                    RelativeLayout.LayoutParams closeButtonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    closeButtonLp.setMargins(margin, margin, margin, margin);
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setOnClickListener(AdxVideoActivity.this);
                    mBtnControlParentView.addView(stateView, closeButtonLp);

                    StateView replayView = new StateView(getApplicationContext());
                    // The replay button's id toggle sends the tap to replay().
                    replayView.setId(android.R.id.toggle);
                    replayView.requestFocus();
                    replayView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_replay_button_down_minimal.png"),
                            ResourceUtil.getDrawableResource(getApplicationContext(), "adx_replay_button_down_minimal.png"));
                    RelativeLayout.LayoutParams replayButtonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    replayButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    replayButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    replayButtonLp.setMargins(margin, margin, margin, margin);
                    replayView.setVisibility(View.VISIBLE);
                    replayView.setOnClickListener(AdxVideoActivity.this);
                    mBtnControlParentView.addView(replayView, replayButtonLp);
                }
                // Stays hidden until loadHtml, loadLandingPage or the browser's back button shows
                // it.
                mLoadingPageParentView.setVisibility(View.GONE);// 隐藏webview加载布局
            }
        }, 2000);
    }

    /**
     * Only for the DIY-browser jump type. Runs 2000 ms later and builds a WebView between an
     * address field at the top and a back button at the bottom. downloadVideo returns early while
     * mWvBrowser is still null.
     */
    private void initSystemWebView() {
        if (AdData.JUMP_TYPE_DIY_BROWSER != mAdInfo.getBasicInfo().getJumpType()) {
            return;
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                mSystemWebViewParentView.setBackgroundColor(Color.WHITE);
                mWvBrowser = new WebView(getApplicationContext());// 声明WebView对象
                mWvBrowser.requestFocus();
                mWvBrowser.getSettings().setSupportZoom(true);// 可缩放
                mWvBrowser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                mWvBrowser.getSettings().setLoadWithOverviewMode(true);
                mWvBrowser.getSettings().setUseWideViewPort(true);
                mWvBrowser.getSettings().setJavaScriptEnabled(true);
                mWvBrowser.getSettings().setDomStorageEnabled(true);

                // Links that do not start with "http" are passed to the system as ACTION_VIEW. If
                // no activity can resolve one, it is dropped by returning true; if the attempt
                // throws, returning false lets the WebView try it. Web links load in this same
                // view.
                mWvBrowser.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                        if (!urlNewString.startsWith("http") && !urlNewString.startsWith("https")) {
                            try {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                                if (intent.resolveActivity(getPackageManager()) == null) {// 没有可以解析该intent的组件
                                    return true;
                                }
                                startActivity(intent);// 交给系统中对应的组件处理
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                        // 加载的url是http/https协议地址
                        view.loadUrl(urlNewString);
                        return true;
                    }
                });

                // 浏览器位于地址栏与返回按钮之间
                LayoutParams browserLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The BELOW and ABOVE rules name the ids edit and button3, which belong to
                // siblings added after this view. RelativeLayout resolves these rules at layout
                // time, so the order in which views are added does not matter.
                browserLp.addRule(RelativeLayout.BELOW, android.R.id.edit);
                browserLp.addRule(RelativeLayout.ABOVE, android.R.id.button3);
                mSystemWebViewParentView.addView(mWvBrowser, browserLp);

                EditText urlEditText = new EditText(getApplicationContext());
                LayoutParams urlEditLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                urlEditLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                urlEditText.setId(android.R.id.edit);
                // The address field starts out showing the ad's target URL.
                urlEditText.setText(mAdInfo.getBasicInfo().getTargetUrl());
                urlEditText.setTextColor(Color.BLACK);
                mSystemWebViewParentView.addView(urlEditText, urlEditLp);

                Button back = new Button(getApplicationContext());
                back.setText("返回");
                LayoutParams backButtonLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                backButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Id button3 sends the back button to onClick, which hides the browser and brings
                // the earlier layer back.
                back.setId(android.R.id.button3);
                back.setOnClickListener(AdxVideoActivity.this);
                mSystemWebViewParentView.addView(back, backButtonLp);

                // Stays hidden until the WEBVIEW message or the DIY branch of downloadVideo shows
                // it.
                mSystemWebViewParentView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * 更新界面
     */
    public void updateView() {
        // Shows the video layer and hides the other two, sets orientation from the cached file's
        // size, starts playback and reports the start. It runs both for the first play and for
        // each replay().
        LogUtil.d(TAG, "updateView--->");
        mVideoParentView.setVisibility(View.VISIBLE);// 显示视频布局
        if (null != mLoadingPageParentView) {
            mLoadingPageParentView.setVisibility(View.GONE);// 隐藏webview加载布局
        }
        if (null != mSystemWebViewParentView) {
            mSystemWebViewParentView.setVisibility(View.GONE);
        }

        //更改横竖屏幕
        String videoResource = null;
        MediaMetadataRetriever retr = null;
        try {
            // The local file is named after the last path segment of the video URL. For example,
            // "a/b/clip.mp4" becomes AD_VIDEO_ROOT_PATH + "/clip.mp4", so the video must already
            // be downloaded there.
            videoResource = mAdInfo.getExtraInfo().getVideoUrl().substring(mAdInfo.getExtraInfo().getVideoUrl().lastIndexOf("/") + 1);
            videoResource = ValretixAdsConfig.AD_VIDEO_ROOT_PATH + File.separator + videoResource;
            retr = new MediaMetadataRetriever();
            // Any failure here, such as a missing file or missing metadata that makes parseInt
            // throw, reports onPlayFailed, which finishes the activity.
            retr.setDataSource(videoResource);
            String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);// 取得视频的宽度
            String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);// 取得视频的高度
            int intWidth = Integer.parseInt(width);
            int intHeight = Integer.parseInt(height);
            // A taller-than-wide video locks the screen to portrait. For example, 720x1280 gives
            // portrait, while 1280x720 or a square 720x720 gives landscape.
            if (intHeight > intWidth) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏方向
            }
            LogUtil.d(TAG, "video width-->" + width + "  " + "height-->" + height);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mAdxAdShowListener) {
                mAdxAdShowListener.onPlayFailed(mAdInfo);
            }
            return;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released even
            // after the early return.
            if (null != retr) {
                try {
                    retr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //播放视频
        try {
            // VideoView accepts start() before the video is prepared and begins playback once
            // preparation ends.
            mVideoView.setVideoPath(videoResource);
            mVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mAdxAdShowListener) {
                mAdxAdShowListener.onPlayFailed(mAdInfo);
            }
            return;
        }

        // A first play reports a start, and a replay reports a review instead.
        if (null != mAdxAdShowListener) {
            if (mReplay) {
                mAdxAdShowListener.onVideoReview(mAdInfo);
            } else {
                mAdxAdShowListener.onVideoStart(mAdInfo); // 上报视图展示
            }
        }

        // Registered after start(). Preparation is asynchronous, and this callback reaches the
        // main thread only after the current method has returned.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //视频时长(毫秒)除以1000作为进度条每步的间隔
                mDelay = mVideoView.getDuration() / 1000;

                if (mDelay != 0) {
                    if (mReplay) {
                        mProgress = 0;
                        mReplay = false;
                    }
                    // The progress thread starts here whether or not the bar is shown. UNZIP then
                    // extracts the end-card package while the video plays, so it is ready when the
                    // video completes.
                    progressBarRefresh(mDelay);
                    Message itemMsg = Message.obtain();
                    itemMsg.what = UNZIP;
                    mHandler.sendMessage(itemMsg);
                } else {
                    LogUtil.e(TAG, "The video has been damaged");
                }
            }
        });
        // Reports the end, stops the progress thread, and chooses how to show the end card.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // 用来监听视频播放完毕！
                if (null != mAdxAdShowListener) {
                    mAdxAdShowListener.onVideoOver(mAdInfo);
                }
                mProgress = -1;

                // 视频播放结束，发送消息
                Message itemMsg = Message.obtain();
                // An empty HTML URL or one ending in ".zip" goes to loadHtml through HTML. For
                // example, "a/end.zip" takes this path, while an http(s) URL or inline markup goes
                // through HTML_WEBVIEW to loadLandingPage.
                if (TextUtils.isEmpty(mAdInfo.getExtraInfo().getHtmlUrl())
                        || mAdInfo.getExtraInfo().getHtmlUrl().endsWith(".zip")) {
                    itemMsg.what = HTML;
                } else {
                    itemMsg.what = HTML_WEBVIEW;
                }
                mHandler.sendMessage(itemMsg);
            }
        });
    }

    /**
     * Shows the end card from the extracted zip package. Attaches the JavaScript bridge, finds
     * index.html in the package directory and loads it from the file system. If the WebView does
     * not exist yet, it only logs.
     */
    @SuppressLint("AddJavascriptInterface")
    private void loadHtml() {
        if (null == mWvLandingPage) {
            LogUtil.d(TAG, "wvlandingpage is null");
            return;
        }
        // Gives the page three actions: replay the video, run the ad's jump, or close.
        AdxJavaScriptListener javaScriptListener = new AdxJavaScriptListener() {
            @Override
            public void onVideoReplay() {
                replay();
            }

            @Override
            public void onDownloadClick() {
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.GONE);
                }
                // The target URL is used differently by jump type: as a package id for the app
                // store, as a page for the browsers, and as the APK address for downloads.
                String downloadUrl = mAdInfo.getBasicInfo().getTargetUrl();
                LogUtil.d(TAG, "onDownloadClick    jumpType-->" + mAdInfo.getBasicInfo().getJumpType());
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // Each jump type except the DIY browser ends by posting CLOSE. The DIY browser
                    // instead keeps the activity open and switches layers.
                    if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD == mAdInfo.getBasicInfo().getJumpType()) {
                        //非wifi弹窗暂停视频,关闭
                        startDownloadApk(downloadUrl);

                        Message itemMsg = Message.obtain();
                        itemMsg.what = CLOSE;
                        mHandler.sendMessage(itemMsg);
                    } else if (AdData.JUMP_TYPE_APP_STORE == mAdInfo.getBasicInfo().getJumpType()) {
                        AdxReportHelper.report(mAdInfo, mBlockId, "12");
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + downloadUrl));
                            startActivity(intent);
                            LogUtil.d(TAG, "jump to application market in html5： market://details?id=" + downloadUrl);
                        } catch (ActivityNotFoundException activityNotFountException) {
                            // 打开应用商店失败，改用网页打开
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + downloadUrl));
                            startActivity(intent);
                        }

                        Message itemMsg = Message.obtain();
                        itemMsg.what = CLOSE;
                        mHandler.sendMessage(itemMsg);

                    } else if (AdData.JUMP_TYPE_SYSTEM_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {
                        //用系统默认浏览器打开链接
                        AdxReportHelper.report(mAdInfo, mBlockId, "10");
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            startActivity(intent);
                        } catch (Exception activityNotFountException) {
                            activityNotFountException.printStackTrace();
                        }
                        Message itemMsg = Message.obtain();
                        itemMsg.what = CLOSE;
                        mHandler.sendMessage(itemMsg);

                    } else if (AdData.JUMP_TYPE_DIY_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {
                        //使用SDK提供的浏览器打开
                        mPause = true;
                        AdxReportHelper.report(mAdInfo, mBlockId, "11");

                        Message itemMsg = Message.obtain();
                        itemMsg.what = WEBVIEW;
                        mHandler.sendMessage(itemMsg);
                    } else if (AdData.JUMP_TYPE_NOTIFICATION == mAdInfo.getBasicInfo().getJumpType()) {
                        // The deep link is used only when both the link and the package name are
                        // set and that package is installed; otherwise the APK is downloaded.
                        if (TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                                || TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName())
                                || !ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext, mAdInfo.getBasicInfo().getPackageName())) {
                            startDownloadApk(downloadUrl);
                        } else {
                            LogUtil.d(TAG, "deepLinkUri-->" + mAdInfo.getBasicInfo().getDeepLink());
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdInfo.getBasicInfo().getDeepLink()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "not found support this protocol:" + mAdInfo.getBasicInfo().getDeepLink());
                                e.printStackTrace();
                            }
                        }

                        Message itemMsg = Message.obtain();
                        itemMsg.what = CLOSE;
                        mHandler.sendMessage(itemMsg);
                    }
                }
                // The click is reported after every branch, including when the target URL is empty
                // and nothing else happens.
                if (null != mAdxAdShowListener) {
                    mAdxAdShowListener.onHtmlClick(mAdInfo);
                }
            }

            @Override
            public void onAdClose() {
                //关闭页面
                Message itemMsg = Message.obtain();
                itemMsg.what = CLOSE;
                mHandler.sendMessage(itemMsg);
            }
        };

        // Scripts in the page reach the listener above through this object name.
        mWvLandingPage.addJavascriptInterface(new AdxJavaScriptInterface(javaScriptListener), "ValretixNativeObject");
        try {

            // The package directory is AD_HTML_ROOT_PATH plus the name IdsUtil derives from the
            // HTML URL. A null or empty listing reports a failure and finishes.
            File adHtmlFileRoot = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + "/" + IdsUtil.getFileNameByUrl(mAdInfo.getExtraInfo().getHtmlUrl()));
            File indexFile = null;
            List<File> adHtmlFileRootList = FileUtil.listFilesInDir(adHtmlFileRoot, true);
            if (null == adHtmlFileRootList || adHtmlFileRootList.size() < 1) {
                if (null != mAdxAdShowListener) {
                    mAdxAdShowListener.onPlayFailed(mAdInfo);
                }
                finish();
                return;
            }
            // 寻找index文件
            for (int i = 0; i < adHtmlFileRootList.size(); i++) {
                if ("index.html".equals(adHtmlFileRootList.get(i).getName())) {
                    indexFile = adHtmlFileRootList.get(i);
                    break;
                }
            }

            if (null != indexFile && indexFile.exists()) {

                // Once the page has loaded, the page's own replayButton() JavaScript function is
                // called.
                mWvLandingPage.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogUtil.d(TAG, "load javascript");
                        mWvLandingPage.loadUrl("javascript:replayButton()");
                    }
                });

                mWvLandingPage.loadUrl("file://" + indexFile.getPath());
                // mHtmlState is set so that onResume will not restart the video under the end
                // card.
                mHtmlState = true;
                mVideoParentView.setVisibility(View.GONE);// 隐藏视频
                mLoadingPageParentView.setVisibility(View.VISIBLE);// 显示webview加载布局
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.GONE);
                }
                if (null != mAdxAdShowListener) {
                    mAdxAdShowListener.onHtmlStart(mAdInfo);
                }
            } else {
                LogUtil.e(TAG, "lost index html");
                Message itemMsg = Message.obtain();
                itemMsg.what = CLOSE;
                mHandler.sendMessage(itemMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHtmlState = false;
            Message itemMsg = Message.obtain();
            itemMsg.what = CLOSE;
            mHandler.sendMessage(itemMsg);
        }
    }

    /**
     * Clearing mPause and mHtmlState lets the video play and count again. Setting mReplayReward
     * blocks a second reward. UPDATEVIEW then reopens the file, and onPrepared resets the progress
     * to 0 because mReplay is set.
     */
    private void replay() {
        mPause = false;// 暂停标记为false
        mReplay = true;
        mReplayReward = true;
        mHtmlState = false;
        Message itemMsg = Message.obtain();
        itemMsg.what = UPDATEVIEW;
        mHandler.sendMessage(itemMsg);
    }

    /**
     * Handles HTML_WEBVIEW: shows the landing page from the configured HTML string, either as a
     * remote URL or as inline markup.
     */
    private void loadLandingPage() {
        if (TextUtils.isEmpty(mAdInfo.getExtraInfo().getHtmlUrl())
                && mAdInfo.getExtraInfo().getHtmlUrl().endsWith(".zip")) {
            //关闭页面
            mHtmlState = false;
            Message itemMsg = Message.obtain();
            itemMsg.what = CLOSE;
            mHandler.sendMessage(itemMsg);
        } else {
            // Strings that start with "http:" or "https:" are loaded as remote pages.
            if (mAdInfo.getExtraInfo().getHtmlUrl().startsWith("http:")
                    || mAdInfo.getExtraInfo().getHtmlUrl().startsWith("https:")) {
                mWvLandingPage.loadUrl(mAdInfo.getExtraInfo().getHtmlUrl());
                mHtmlState = true;
                mVideoParentView.setVisibility(View.GONE);// 隐藏视频
                mLoadingPageParentView.setVisibility(View.VISIBLE);// 显示webview加载布局
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.GONE);
                }
            } else {
                // Any other string is rendered as HTML markup with no base URL.
                mWvLandingPage.loadDataWithBaseURL(null, mAdInfo.getExtraInfo().getHtmlUrl(), "text/html", "utf-8", null);
                mHtmlState = true;
                mVideoParentView.setVisibility(View.GONE);// 隐藏视频
                mLoadingPageParentView.setVisibility(View.VISIBLE);// 显示webview加载布局
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.GONE);
                }
            }
            if (null != mAdxAdShowListener) {
                mAdxAdShowListener.onHtmlStart(mAdInfo);
            }
        }
    }

    /**
     * Each call starts a new pool task. Callers stop an older task by setting mProgress to -1
     * first: onPause does this, and so do completion and CLOSE. Worked example: with a 30 ms step,
     * each increment sleeps 30 ms, so 1000 steps take about 30 s.
     */
    private void progressBarRefresh(final long timer) {
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                while (mProgress <= 1000) {
                    // The loop stops at 1000 (the end of the bar) or at -1 (the stop signal).
                    if (mProgress == 1000 || mProgress == -1) {
                        break;
                    } else if (mPause) {
                        continue;
                    } else {
                        mProgress++;
                        mProgressBarView.setProgress(mProgress);
                        try {
                            Thread.sleep(timer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //触发视频奖励
                        if (mProgress >= triggerReward && mVideoParentView.getVisibility() == View.VISIBLE && !mReplayReward) {
                            LogUtil.d(TAG, "progressbar trigger reward");
                            mReplayReward = true;
                            if (null != mAdxAdShowListener) {
                                mAdxAdShowListener.onVideoReward(mAdInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the activity only weakly, so a message that arrives after the activity has been
     * collected is dropped instead of touching it.
     */
    private static class UIHandler extends Handler {
        WeakReference<AdxVideoActivity> activityRef;

        public UIHandler(AdxVideoActivity activity) {
            activityRef = new WeakReference<AdxVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage-->" + msg.what);
            super.handleMessage(msg);

            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Plays (or replays) the video.
                case UPDATEVIEW:
                    activityRef.get().updateView();
                    break;
                case UNZIP:
                    // 解压html包
                    activityRef.get().unzip();
                    break;
                case HTML:
                    activityRef.get().loadHtml();
                    break;
                case CLOSE:
                    // Stops the progress thread, reports the end (which tells the SDK the ad
                    // closed), restores the startup volume and finishes.
                    activityRef.get().mProgress = -1;//停止进度条
                    activityRef.get().mHtmlState = false;
                    if (null != activityRef.get().mAdxAdShowListener) {
                        activityRef.get().mAdxAdShowListener.onHtmlEnd(activityRef.get().mAdInfo);
                    }

                    if (null != activityRef.get().mAudioManager) {
                        activityRef.get().mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, activityRef.get().mVolume, 0);
                    }
                    activityRef.get().finish();
                    break;
                // Loads the target URL in the in-app browser and swaps the landing page for the
                // browser. It is only posted for the DIY-browser type, where the browser layer
                // exists.
                case WEBVIEW:
                    if (null != activityRef.get().mWvBrowser) {
                        activityRef.get().mWvBrowser.loadUrl(activityRef.get().mAdInfo.getBasicInfo().getTargetUrl());
                    }
                    activityRef.get().mLoadingPageParentView.setVisibility(View.GONE);
                    activityRef.get().mSystemWebViewParentView.setVisibility(View.VISIBLE);
                    break;
                case PROGRESS_UPDATE:
                    // Pending copies of this message are removed, so several queued updates count
                    // as one step.
                    removeMessages(PROGRESS_UPDATE);
                    activityRef.get().mProgress = activityRef.get().mProgress + 1;
                    activityRef.get().mProgressBarView.setProgress(activityRef.get().mProgress);
                    break;
                case HTML_WEBVIEW:
                    activityRef.get().loadLandingPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the video at the saved position and per-mille progress, unless the end card is
     * showing or the video is already playing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /*
         * 控制广告视频继续播放
         */
        LogUtil.d(TAG, "桌面切回继续播放：" + progressTemp);
        if (!mHtmlState && mVideoView != null && !mVideoView.isPlaying()) {
            mPause = false;
            mVideoView.seekTo(currentPlayTime);
            mVideoView.start();
            mProgress = progressTemp;

            //视频时长(毫秒)除以1000作为进度条每步的间隔
            mDelay = mVideoView.getDuration() / 1000;

            if (mDelay != 0) {
                // Worked example: pausing 15 s into a 30 s video saves 550. Resuming sets
                // mProgress to 550 and starts a 30 ms-per-step thread, which reaches the 800
                // reward point after 250 more steps, about 7.5 s.
                if (mReplay) {
                    mProgress = 0;
                    mReplay = false;
                }
                if (null != mAdInfo) {
                    // Unlike onPrepared, the progress thread restarts here only when the progress
                    // bar is shown.
                    if (mAdInfo.getExtraInfo().isShowProgressButton()) {
                        //刷新进度条
                        progressBarRefresh(mDelay);
                    }
                }
            } else {
                LogUtil.e(TAG, "The video has been damaged");
            }
        }


    }

    /**
     * Acts only when the video is playing: it saves the position, pauses playback, converts the
     * position to thousandths and stops the progress thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "暂停，视频被遮挡：" + progressTemp);

        //获取当前视频播放进度
        if (mVideoView.isPlaying()) {
            mPause = true;
            currentPlayTime = mVideoView.getCurrentPosition();
            mVideoView.pause();
            // Float division keeps the fraction from being cut to 0. For example, 15000 / 30000f *
            // 1000 = 500, and adding 50 gives 550.
            progressTemp = (int) (currentPlayTime / (float) mVideoView.getDuration() * 1000);//播放进度
            progressTemp = progressTemp + 50;
            mProgress = -1;
        }
    }

    /**
     * The back key is ignored, so the screen can only be left through the close buttons, the
     * page's close action or a jump.
     */
    public void onBackPressed() {
        return;
    }

    @Override
    public void onClick(View mView) {
        // Dispatches on the framework ids given to the buttons. The id button1 is shared by the
        // video's download button and the landing page's transparent overlay.
        switch (mView.getId()) {
            case android.R.id.closeButton: //关闭
                closeVideo((StateView) mView);
                break;
            case android.R.id.button2:// 静音
                voiceControl((StateView) mView);
                break;
            case android.R.id.button1:
                downloadVideo();
                break;
            case android.R.id.toggle: //重播
                replay();
                break;
            case android.R.id.button3:
                // The browser's back button: if the video was paused, it resumes playback and
                // shows the video layer (the landing page layer is also made visible). If the end
                // card was showing, only the landing page returns.
                if (mPause && !mHtmlState) {
                    mVideoView.start();
                    mPause = false;
                    mVideoParentView.setVisibility(View.VISIBLE);// 显示视频
                    mLoadingPageParentView.setVisibility(View.VISIBLE);// 显示webview加载布局
                } else if (mPause && mHtmlState) {
                    mPause = false;
                    mLoadingPageParentView.setVisibility(View.VISIBLE);// 显示webview加载布局
                }
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param mView 静音效果
     */
    private void voiceControl(StateView mView) {
        // On unmute, the saved volume is restored unless it was 0. On mute, the current volume is
        // saved first and then the stream is set to 0.
        if ("on".equals(mAudioState)) {
            mView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"),
                    ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_off.png"));
            mAudioState = "off";
            if (0 != mTempVolume) {//回复静音前的音量
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTempVolume, 0);
            }
        } else if ("off".equals(mAudioState)) {
            mTempVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);//flag设置为0，则没有声音和UI
            mView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"),
                    ResourceUtil.getDrawableResource(getApplicationContext(), "adx_mute_on.png"));
            mAudioState = "on";
        }
    }

    /**
     * 下载并关闭模式
     */
    private void downloadVideo() {
        // Runs the ad's jump from the video's download button or the landing-page overlay. An
        // installed app's deep link takes priority. Otherwise the jump type decides what happens,
        // provided a target URL exists.
        LogUtil.i(TAG, "video jumpType: " + mAdInfo.getBasicInfo().getJumpType());
        if (!TextUtils.isEmpty(mAdInfo.getBasicInfo().getDeepLink())
                && !TextUtils.isEmpty(mAdInfo.getBasicInfo().getPackageName())
                && ContextUtil.isApplicationInstalled(ClientProperties.sApplicationContext, mAdInfo.getBasicInfo().getPackageName())) {
            LogUtil.d(TAG, "deepLinkUri-->" + mAdInfo.getBasicInfo().getDeepLink());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdInfo.getBasicInfo().getDeepLink()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(TAG, "not found support this protocol:" + mAdInfo.getBasicInfo().getDeepLink());
                e.printStackTrace();
            }
            Message itemMsg = Message.obtain();
            itemMsg.what = CLOSE;
            mHandler.sendMessage(itemMsg);
        } else if (null != mAdInfo.getBasicInfo().getTargetUrl()) {
            // The silent-download and notification types only start the APK download and leave the
            // activity open.
            if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD == mAdInfo.getBasicInfo().getJumpType()) {
                //非wifi弹窗暂停视频
                startDownloadApk(mAdInfo.getBasicInfo().getTargetUrl());

            } else if (AdData.JUMP_TYPE_APP_STORE == mAdInfo.getBasicInfo().getJumpType()) { //跳转Google Play
                AdxReportHelper.report(mAdInfo, mBlockId, "12");
                // CLOSE is posted before startActivity, but it is only handled after this click
                // handler returns, so the store or browser opens first.
                Message itemMsg = Message.obtain();
                itemMsg.what = CLOSE;
                mHandler.sendMessage(itemMsg);
                try {
                    String uri = ("market://details?id=" + mAdInfo.getBasicInfo().getTargetUrl());
                    LogUtil.d(TAG, "jump to application market： " + uri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFountException) {
                    // 打开应用商店失败，改用网页打开
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAdInfo.getBasicInfo().getTargetUrl()));
                    startActivity(intent);
                }

            } else if (AdData.JUMP_TYPE_SYSTEM_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {//跳转默认浏览器
                AdxReportHelper.report(mAdInfo, mBlockId, "10");
                Message itemMsg = Message.obtain();
                itemMsg.what = CLOSE;
                mHandler.sendMessage(itemMsg);
                try {
                    Intent intent = (new Intent(Intent.ACTION_VIEW, Uri.parse(mAdInfo.getBasicInfo().getTargetUrl())));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (AdData.JUMP_TYPE_DIY_BROWSER == mAdInfo.getBasicInfo().getJumpType()) {// 内部浏览器
                // Both checks return before the click is reported, so no click is recorded while
                // the browser is not yet built or the URL is empty.
                if (null == mWvBrowser) {
                    LogUtil.e(TAG, "WvBrowser is null");
                    return;
                }
                if (TextUtils.isEmpty(mAdInfo.getBasicInfo().getTargetUrl())) {
                    LogUtil.e(TAG, "diy browser targeturl is null");
                    return;
                }
                AdxReportHelper.report(mAdInfo, mBlockId, "11");

                //使用sdk提供的浏览器载入连接
                mVideoView.pause();
                mPause = true;// 暂停标记为true
                LogUtil.d(TAG, "targetUrl-->" + mAdInfo.getBasicInfo().getTargetUrl());
                mWvBrowser.loadUrl(mAdInfo.getBasicInfo().getTargetUrl());
                mVideoParentView.setVisibility(View.GONE);// 隐藏视频
                mLoadingPageParentView.setVisibility(View.GONE);// 隐藏webview加载布局
                if (null != mSystemWebViewParentView) {
                    mSystemWebViewParentView.setVisibility(View.VISIBLE);
                }

            } else if (AdData.JUMP_TYPE_NOTIFICATION == mAdInfo.getBasicInfo().getJumpType()) {
                startDownloadApk(mAdInfo.getBasicInfo().getTargetUrl());
            }

        }
        // Reported after every branch except the two early returns above.
        if (null != mAdxAdShowListener) {
            mAdxAdShowListener.onVideoClick(mAdInfo);
        }
    }

    /**
     * @param mView 关闭视频
     */
    private void closeVideo(StateView mView) {
        mView.setViewStates(ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close_end.png"),
                ResourceUtil.getDrawableResource(getApplicationContext(), "adx_close_end.png"));

        mProgress = -1;//停止进度条
        mVideoView.stopPlayback();

        Message itemMsg = Message.obtain();
        itemMsg.what = HTML;
        mHandler.sendMessage(itemMsg);
    }

    /**
     * 网络提示下载apk
     *
     * @param mUrl 下载连接
     */
    private void startDownloadApk(final String mUrl) {
        if (!TextUtils.isEmpty(mUrl)) {
            if (1 == ContextUtil.getNetworkTypeInt(getApplicationContext())) { //wifi环境下
                startService(new Intent(AdxVideoActivity.this, ApkDownloadService.class).putExtra("extra_adinfo", mAdInfo));
            } else if (0 == ContextUtil.getNetworkTypeInt(getApplicationContext())) { //移动网络下弹窗
                if (mVideoView.isPlaying()) {
                    mPause = true;
                    mVideoView.pause();
                }
                // The dialog is not cancelable and ignores outside touches, so the user must
                // choose one of the two buttons.
                AlertDialog dialog = new AlertDialog.Builder(AdxVideoActivity.this)
                        .setTitle("警告")
                        .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                        .setCancelable(false)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        mPause = false;
                                        mVideoView.start();
                                        dialog.dismiss();

                                        startService(new Intent(AdxVideoActivity.this, ApkDownloadService.class)
                                                .putExtra("extra_adinfo", mAdInfo));
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        mPause = false;
                                        mVideoView.start();
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                ToastUtil.makeShortToast(getApplicationContext(), "network error");
            }
        }
    }

    /**
     * 解压zip文件包
     */
    private void unzip() {
        // Runs on the main thread from the UNZIP message posted in onPrepared. Errors are only
        // logged, so a failed extraction surfaces later when loadHtml finds no files.
        try {
            //获取文件格式
            String format = IdsUtil.getFileFormat(mAdInfo.getExtraInfo().getHtmlUrl());

            // A rar package is only logged; the code still tries to unzip it.
            if ("rar".equals(format)) {
                LogUtil.e(TAG, "The package should be zip instead of rar");
            }

            // The downloaded package is expected at AD_HTML_ROOT_PATH plus the last path segment
            // of the HTML URL.
            File file = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + mAdInfo.getExtraInfo().getHtmlUrl().substring(mAdInfo.getExtraInfo().getHtmlUrl().lastIndexOf("/") + 1));
            if (file.exists()) {
                String htmlPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + mAdInfo.getExtraInfo().getHtmlUrl().substring(mAdInfo.getExtraInfo().getHtmlUrl().lastIndexOf("/") + 1) + "/";
                File path = new File(htmlPath);
                if (!path.exists() && !path.isDirectory()) {
                    path.mkdirs();
                }
                // Extracts into the directory named by IdsUtil, which is the directory that
                // loadHtml lists.
                ZipUtil.unzipFile(file, ValretixAdsConfig.AD_HTML_ROOT_PATH + IdsUtil.getFileNameByUrl(mAdInfo.getExtraInfo().getHtmlUrl()) + "/");
            } else {
                LogUtil.e(TAG, "lost the zip");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "failed to up zip");
        }
    }
}
