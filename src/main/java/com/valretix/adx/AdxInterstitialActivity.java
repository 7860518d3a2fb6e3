/*
 * Shows a full-screen interstitial ad as an Activity: onCreate takes the first AdInfo from the
 * SDK's interstitial config and the block id from the Intent, fails the ad if either is missing,
 * then builds the view tree in code. initView picks one of three image builders from the AdInfo
 * border string; each decodes the cached ad image and adds it centred, sized by calcImageParams.
 * It also adds a close button, an ad logo and a hidden browser panel with a WebView. Every outcome
 * (present, click, dismiss, failure) is passed to the AdxAdInterstitialSDK singleton with the same
 * AdInfo and block id, and dismiss and failure finish the activity.
 */
package com.valretix.adx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.JumpHelper;
import com.valretix.adutil.JumpListener;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.utils.IdsUtil;
import com.valretix.adx.view.AdxImageView;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ResourceUtil;
import com.valretix.common.utils.ScreenUtil;
import com.valretix.core.config.InterstitialConfigManager;

import java.io.File;

/**
 *  interstitial producer. it's a Activity.
 *  <p>
 *      Recommendation: asset file loading, use {@link ResourceUtil}
 *  </p>
 *  <p>
 *      screen tools: {@link ScreenUtil}
 *  </p>
 */

public class AdxInterstitialActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag, the SDK prefix joined to this class's simple name.
     */
    private static final String TAG = "ValretixAds_" + AdxInterstitialActivity.class.getSimpleName();
    /**
     * Intent extra key for the ad block id; onCreate fails the ad with BLOCKID_ERROR when the
     * value is null or empty.
     */
    public static final String EXTRA_BLOCK_ID = "extra_block_id";
    public static final String EXTRA_ADINFO = "extra_adinfo";

    /**
     * Null until onCreate copies it from the config manager; every method after the two onCreate
     * checks relies on it being non-null.
     */
    private AdData.AdInfo mAdInfo;
    /**
     * Application context, used for most views and screen queries; the browser panel views and the
     * default-border image view are built with the activity instead.
     */
    private Context mContext;
    private RelativeLayout mBaseRelativeLayout;
    /**
     * Set by whichever image builder initView runs, and read by onConfigurationChanged; it stays
     * null if the cached image file does not exist.
     */
    private ImageView mAdxImageView;

    /**
     * Browser panel: an address field, four buttons and a WebView, created GONE by initView and
     * hidden again by the toggle button.
     */
    private RelativeLayout mInternetExplorerRelativeLayout;

    private WebView mBrowserWebView;

    /**
     * Screen size captured once in onCreate and not refreshed on rotation, unlike calcImageParams,
     * which reads the size again on every call.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Image file name without a directory; callers prefix AD_INTERSTITIAL_ROOT_PATH to get the
     * cached file path.
     */
    private String mImgName;
    private String mBlockId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "AdxInterstitialActivity onCreate");
        mContext = getApplicationContext();

        // Read before the AdInfo check but validated after it, so a missing AdInfo is reported
        // first even when the block id is also missing.
        mBlockId = getIntent().getStringExtra(EXTRA_BLOCK_ID);
        InterstitialConfigManager configProcessor = AdxAdInterstitialSDK.getInstance().getConfigProcessor();
        if (null != configProcessor) {
            try {
                // The first AdInfo is taken from a clone of the ad data. A null config result or
                // an empty list throws, is caught here, leaves mAdInfo null and leads to
                // ADINFO_ERROR below.
                mAdInfo = configProcessor.getAdData().clone().getAdInfos().get(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // onAdFailed finishes the activity; the return keeps the rest of onCreate from running on
        // a null AdInfo.
        if (null == mAdInfo) {
            onAdFailed(ValretixAdsError.ADINFO_ERROR, "InterstitialActivity AdInfo is null");
            return;
        }

        if (TextUtils.isEmpty(mBlockId)) {
            onAdFailed(ValretixAdsError.BLOCKID_ERROR, "InterstitialActivity blockId is null");
            return;
        }

        mScreenWidth = ScreenUtil.getScreenWidth(mContext);
        mScreenHeight = ScreenUtil.getScreenHeight(mContext);
        // Locks the orientation the screen has at creation, so the sizes computed from
        // mScreenWidth and mScreenHeight keep matching it.
        setRequestedOrientation(ScreenUtil.isPortrait(this) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        initView();
        // initView fails an ad that it cannot show, and that ends the activity.
        if (isFinishing()) {
            return;
        }
        show();
    }

    /**
     * Reports the display with event code "14" and then notifies the SDK; onCreate calls this only
     * when initView left the activity running.
     */
    private void show() {
        // report the display event
        AdxReportHelper.report(mAdInfo, mBlockId, "14");
        onAdPresent();
    }

    /**
     * Empty body: the back key does nothing, so only the close button, an image click or a failure
     * ends the ad.
     */
    @Override
    public void onBackPressed() {
        //Disable back button
    }

    /**
     * Android calls this in place of recreating the activity only for configuration changes the
     * manifest declares. The close button and logo keep the sizes computed at creation; only the
     * ad image is refitted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d(TAG, "onConfigurationChanged imgName-->" + mImgName);
        if (null != mAdxImageView) {
            // The image is resized with calcImageParams, including after setImageByCustomBorder
            // used its own fixed sizes.
            RelativeLayout.LayoutParams params = calcImageParams(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + mImgName);
            mAdxImageView.setLayoutParams(params);
        }
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        // Root of the whole screen; focus is requested so key events go to this layout.
        mBaseRelativeLayout = new RelativeLayout(this);
        mBaseRelativeLayout.setFocusable(true);
        mBaseRelativeLayout.requestFocus(View.FOCUS_DOWN);
        // ARGB colour: alpha 0x99, about 60% opaque black, dims the host app behind the ad.
        mBaseRelativeLayout.setBackgroundColor(Color.parseColor("#99000000"));
        ViewGroup.LayoutParams baseViewLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mBaseRelativeLayout, baseViewLp);

        // Reference length for the close button and logo: screen height in portrait, screen width
        // in landscape.
        float adBoundSize;
        if (ContextUtil.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
            adBoundSize = mScreenHeight;
        } else {
            adBoundSize = mScreenWidth;
        }

        // 获取不带路径的图片名称
        mImgName = IdsUtil.getFileAllNameByUrl(mAdInfo.getExtraInfo().getImgUrls().get(0));
        // An image URL with no extractable file name fails the ad here, before any image view is
        // built.
        if (TextUtils.isEmpty(mImgName)) {
            onAdFailed(ValretixAdsError.IMAGE_NAME_ERROR, "imgName is error");
            return;
        }

        // The image borders
        if (!TextUtils.isEmpty(mAdInfo.getExtraInfo().getBorder()) && mAdInfo.getExtraInfo().getBorder().startsWith("http")) {
            // A border URL whose file is not cached shows the image with the default border.
            boolean borderCached = AdxAdInterstitialSDK.isImageFileExist(IdsUtil.getFileAllNameByUrl(mAdInfo.getExtraInfo().getBorder()));
            // Builders by border value: an http URL whose file is cached gets
            // setImageByCustomBorder; an uncached URL gets defaultBorder; a "#" string of exactly
            // 7 characters gets setImageByCustomBorderColor; anything else gets defaultBorder.
            if (borderCached) {
                setImageByCustomBorder(mImgName);
            } else {
                defaultBorder(mImgName);
            }

        } else if (!TextUtils.isEmpty(mAdInfo.getExtraInfo().getBorder()) && mAdInfo.getExtraInfo().getBorder().startsWith("#")
                && mAdInfo.getExtraInfo().getBorder().length() == 7) {
            // Only a value like "#F2CA0B" (hash plus six characters) reaches here; a short form
            // such as "#FFF" has length 4 and falls through to defaultBorder.
            setImageByCustomBorderColor(mImgName);

        } else {
            defaultBorder(mImgName);
        }

        // The close button id is matched in onClick, which dismisses the ad.
        final ImageView closeImageView = new ImageView(mContext);
        closeImageView.setId(android.R.id.closeButton); // 16908327:
        closeImageView.setOnClickListener(this); // 设置点击监听
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Square button of adBoundSize / 25.6: a 1920 px bound gives 75 x 75 px, with a top and
        // right margin of 1920 * 0.015625 = 30 px.
        closeParams.height = (int) (adBoundSize * 0.0390625f);
        closeParams.width = (int) (adBoundSize * 0.0390625f);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int margin = (int) (adBoundSize * 0.015625f);
        closeParams.setMargins(0, margin, margin, 0);
        closeImageView.setBackgroundColor(Color.TRANSPARENT);
        closeImageView.setImageDrawable(ResourceUtil.getDrawableResource(mContext, "adx_close.png"));
        closeImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The delay applies only when delayed display is on and the count is positive; otherwise
        // the button is visible at once.
        if (mAdInfo.getExtraInfo().isCloseButtonDelayShow()) {
            if (mAdInfo.getExtraInfo().getCloseButtonDelayShowTimes() > 0) {
                closeImageView.setVisibility(View.INVISIBLE);
                // The button stays INVISIBLE, so it holds its place but takes no taps, until the
                // posted task runs on the UI thread after the delay.
                mBaseRelativeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeImageView.setVisibility(View.VISIBLE);
                    }
                }, mAdInfo.getExtraInfo().getCloseButtonDelayShowTimes() * 1000L);

            } else {
                closeImageView.setVisibility(View.VISIBLE);
            }

        } else {
            closeImageView.setVisibility(View.VISIBLE);
        }
        mBaseRelativeLayout.addView(closeImageView, closeParams);

        // Ad logo in the bottom-left corner, drawn 60% opaque over a black background.
        ImageView adLogo = new ImageView(mContext);
        RelativeLayout.LayoutParams adLogoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Twice as wide as high: a 1920 px bound gives 60 px high and 120 px wide.
        adLogoParams.height = (int) (adBoundSize * 0.03125f);
        adLogoParams.width = (int) (adBoundSize * 0.0625f);
        adLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adLogoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adLogo.setImageDrawable(ResourceUtil.getDrawableResource(mContext, "adLogo.png"));
        adLogo.setScaleType(ImageView.ScaleType.FIT_XY);
        adLogo.setBackgroundColor(Color.BLACK);
        adLogo.setAlpha(0.6f); //背景透明度
        mBaseRelativeLayout.addView(adLogo, adLogoParams);

        // Built with the activity context and starting GONE; the address field is filled with the
        // ad's target URL.
        mInternetExplorerRelativeLayout = new RelativeLayout(this);
        mInternetExplorerRelativeLayout.setVisibility(View.GONE);
        mInternetExplorerRelativeLayout.setFocusable(true);
        mInternetExplorerRelativeLayout.requestFocus(View.FOCUS_DOWN);
        mInternetExplorerRelativeLayout.setBackgroundColor(Color.WHITE);

        EditText ieEditText = new EditText(this);
        RelativeLayout.LayoutParams ieEditTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ieEditTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ieEditText.setId(android.R.id.edit);
        ieEditText.setLines(1);
        ieEditText.setText(mAdInfo.getBasicInfo().getTargetUrl());
        mInternetExplorerRelativeLayout.addView(ieEditText, ieEditTextParams);

        Button ieCloseButton = new Button(this);
        ieCloseButton.setId(android.R.id.toggle);
        ieCloseButton.setOnClickListener(this);
        ieCloseButton.setText("关闭");
        RelativeLayout.LayoutParams ieCloseButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each of the four bottom buttons is a quarter of the screen width, e.g. 270 px on a 1080
        // px wide screen, so the row spans the width.
        ieCloseButtonParams.width = mScreenWidth / 4;
        ieCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ieCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mInternetExplorerRelativeLayout.addView(ieCloseButton, ieCloseButtonParams);

        Button ieGoForwardButton = new Button(this);
        ieGoForwardButton.setId(android.R.id.button1);
        ieGoForwardButton.setOnClickListener(this);
        ieGoForwardButton.setText("前进");
        RelativeLayout.LayoutParams ieGoForwardButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ieGoForwardButtonParams.width = mScreenWidth / 4;
        ieGoForwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ieGoForwardButtonParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.closeButton);
        mInternetExplorerRelativeLayout.addView(ieGoForwardButton, ieGoForwardButtonParams);

        Button ieGoBackButton = new Button(this);
        ieGoBackButton.setId(android.R.id.button2);
        ieGoBackButton.setText("后退");
        RelativeLayout.LayoutParams ieGoBackButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ieGoBackButtonParams.width = mScreenWidth / 4;
        ieGoBackButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The buttons are chained left to right with RIGHT_OF on the previous button's id, so the
        // ids set above must stay unique within this panel.
        ieGoBackButtonParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.button1);
        mInternetExplorerRelativeLayout.addView(ieGoBackButton, ieGoBackButtonParams);

        Button ieRefreshButton = new Button(this);
        ieRefreshButton.setId(android.R.id.button3);
        ieRefreshButton.setOnClickListener(this);
        ieRefreshButton.setText("刷新");
        RelativeLayout.LayoutParams ieRefreshButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ieRefreshButtonParams.width = mScreenWidth / 4;
        ieRefreshButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ieRefreshButtonParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.button2);
        mInternetExplorerRelativeLayout.addView(ieRefreshButton, ieRefreshButtonParams);

        // JavaScript and DOM storage are on so ordinary web pages work; SINGLE_COLUMN lays content
        // out to fit the view width.
        mBrowserWebView = new WebView(this);
        mBrowserWebView.requestFocus();
        mBrowserWebView.getSettings().setSupportZoom(true);
        mBrowserWebView.getSettings().setDomStorageEnabled(true);
        mBrowserWebView.getSettings().setJavaScriptEnabled(true);
        mBrowserWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        mBrowserWebView.setWebViewClient(new WebViewClient());
        mBrowserWebView.setWebChromeClient(new WebChromeClient());
        RelativeLayout.LayoutParams ieWebViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed under the address field by its android.R.id.edit id.
        ieWebViewParams.addRule(RelativeLayout.BELOW, android.R.id.edit);
        ieWebViewParams.addRule(RelativeLayout.ABOVE, android.R.id.closeButton);
        mInternetExplorerRelativeLayout.addView(mBrowserWebView, ieWebViewParams);
    }

    /**
     * Border-image builder: the ad image gets a fixed 2:3 box and a separately decoded border
     * bitmap is drawn over it.
     */
    private void setImageByCustomBorder(final String imgName) {
        final String path = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imgName;

        final File file = new File(path);
        // A missing image file returns without adding an image view and without calling
        // onAdFailed, so mAdxImageView stays null.
        if (!file.exists()) {
            return;
        }
        mAdxImageView = new ImageView(mContext);
        mAdxImageView.setId(android.R.id.content); // 16908290
        mAdxImageView.setClickable(true);
        mAdxImageView.setFocusable(true);
        mAdxImageView.setOnClickListener(this);
        // calcImageParams is still called for its CENTER_IN_PARENT rule before the fixed sizes
        // below replace its width and height.
        RelativeLayout.LayoutParams params = calcImageParams(path);
        if (ContextUtil.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
            params.width = (int) ((mScreenWidth) * 0.675);
            // These fixed sizes replace the width and height from calcImageParams, keeping only
            // its CENTER_IN_PARENT rule. The box is 67.5% of the short side with a 1.5 ratio: a
            // 1080-wide portrait screen gives 729 x 1093.
            params.height = (int) (mScreenWidth * 0.675 * 1.5);
        } else {
            // Landscape mirror of the portrait box: a 1080 px high screen gives 729 px high and
            // 1093 px wide.
            params.height = (int) ((mScreenHeight) * 0.675);
            params.width = (int) (mScreenHeight * 0.675 * 1.5);
        }

        Bitmap bitmap = null;
        try {
            // decodeFile returns null for a file it cannot decode rather than throwing; that case
            // takes the bundled fallback image below.
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            onAdFailed(ValretixAdsError.IMAGE_NAME_ERROR, "interstitial image name error");
            return;
        }

        if (null != bitmap) {
            mAdxImageView.setImageBitmap(bitmap);

        } else {
            // Fallback image loaded from the SDK's bundled assets.
            mAdxImageView.setImageDrawable(ResourceUtil.getDrawableResource(mContext, "IdreamskyLogo.png"));
        }

        mAdxImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added before the border view so the border is drawn on top. Both are centred, and the
        // border box (80% of the short side) encloses the image box (67.5%).
        mBaseRelativeLayout.addView(mAdxImageView, params);

        /*Here are the image borders*/
        ImageView borderImageView = new ImageView(mContext);
        RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (ContextUtil.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait border box: a 1080 px wide screen gives 864 x 1296 px, around the 729 x
            // 1093 px image.
            borderParams.height = (int) ((mScreenWidth) * 0.8 * 1.5);
            borderParams.width = (int) ((mScreenWidth) * 0.8);
        } else {
            borderParams.height = (int) ((mScreenHeight) * 0.8);
            borderParams.width = (int) (mScreenHeight * 0.8 * 1.5);
        }
        borderParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The border file name comes from the border URL the same way initView found it in the
        // cache, so this decodes the file whose existence initView checked.
        Bitmap borderBmp = BitmapFactory.decodeFile(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + IdsUtil.getFileAllNameByUrl(mAdInfo.getExtraInfo().getBorder()));
        Drawable borderDrawable = new BitmapDrawable(getResources(), borderBmp);
        borderImageView.setImageDrawable(borderDrawable);
        borderImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBaseRelativeLayout.addView(borderImageView, borderParams);
    }

    /**
     * The images can only display four corners rounded.
     *
     * @param imgName
     */
    private void setImageByCustomBorderColor(final String imgName) {
        // Colour builder: the border string from initView is passed to AdxImageView, and the image
        // keeps its own aspect ratio from calcImageParams.
        final String path = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imgName;

        final File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // The first argument is 6 dp converted to pixels for the device density.
        mAdxImageView = new AdxImageView(mContext, DensityUtil.dip2px(mContext, 6),
                mAdInfo.getExtraInfo().getBorder());
        mAdxImageView.setId(android.R.id.content); // 16908290
        mAdxImageView.setClickable(true);
        mAdxImageView.setFocusable(true);
        mAdxImageView.setOnClickListener(this);

        RelativeLayout.LayoutParams params = calcImageParams(path);

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            onAdFailed(ValretixAdsError.IMAGE_NAME_ERROR, "interstitial image name error");
            return;
        }

        if (null != bitmap) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // Corner radius 40 px, applied to the drawable in addition to whatever AdxImageView
            // draws.
            drawable.setCornerRadius(40);
            mAdxImageView.setImageDrawable(drawable);

        } else {
            // Undecodable image: the bundled fallback bitmap gets the same rounded corners.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(),
                    ResourceUtil.getBitmapResource(mContext, "IdreamskyLogo.png"));
            drawable.setCornerRadius(40);
            mAdxImageView.setImageDrawable(drawable);
        }

        mAdxImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBaseRelativeLayout.addView(mAdxImageView, params);
    }

    /**
     * The images can only display four corners rounded.
     *
     * @param imgName
     */
    private void defaultBorder(final String imgName) {
        // Same as the colour builder but with the fixed colour "#F2CA0B"; used for non-matching
        // border values and for border URLs whose file is not cached.
        final String path = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imgName;

        final File file = new File(path);
        if (!file.exists()) {
            return;
        }

        mAdxImageView = new AdxImageView(this, DensityUtil.dip2px(mContext, 6), "#F2CA0B");
        mAdxImageView.setId(android.R.id.content); // 16908290
        // Setting a click listener also makes the ImageView clickable, so the explicit
        // setClickable calls in the other builders are not needed here.
        mAdxImageView.setOnClickListener(this);
        RelativeLayout.LayoutParams params = calcImageParams(path);

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
            onAdFailed(ValretixAdsError.IMAGE_NAME_ERROR, "interstitial image name error");
            return;
        }

        if (null != bitmap) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCornerRadius(40);
            mAdxImageView.setImageDrawable(drawable);

        } else {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(),
                    ResourceUtil.getBitmapResource(mContext, "IdreamskyLogo.png"));
            drawable.setCornerRadius(40);
            mAdxImageView.setImageDrawable(drawable);
        }

        mAdxImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBaseRelativeLayout.addView(mAdxImageView, params);
    }

    /**
     * 对渲染图片设置LayoutParams
     *
     * @param imagePath
     * @return
     */
    private RelativeLayout.LayoutParams calcImageParams(String imagePath) {
        // Reads the screen size and orientation on every call, so the result is correct when
        // called again from onConfigurationChanged after rotation.
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        int imageWidth, imageHeight;
        // Element 0 is used as the image width and element 1 as the height.
        int[] dimensArr = BitmapUtil.getImageDimenByPathName(imagePath);
        imageWidth = dimensArr[0];
        imageHeight = dimensArr[1];

        /* calc img height & width */
        double requestWidth, requestHeight;
        // Portrait fits the width: a 1080 px wide screen and a 600 x 900 image give 864 px wide
        // and 864 * 900 / 600 = 1296 px high. Landscape fits the height: 1080 px high and 900 x
        // 600 give 864 high and 1296 wide.
        if (ContextUtil.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            requestWidth = screenWidth * 0.8;
            requestHeight = requestWidth * imageHeight / imageWidth;
            params.width = (int) requestWidth;
            params.height = (int) requestHeight;
        } else { // 横屏
            requestHeight = screenHeight * 0.8;
            requestWidth = requestHeight * imageWidth / imageHeight;
            params.height = (int) requestHeight;
            params.width = (int) requestWidth;
        }

        LogUtil.d(TAG, "requestWidth-->" + requestWidth + "  requestHeight-->" + requestHeight);
        return params;
    }

    /**
     * Click handling for the ad image, the close button and the browser controls.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the fixed android.R.id values set in initView and the image builders.
        switch (v.getId()) {
            case android.R.id.content: // 16908290 ad image
                // jump type 3 keeps the ad open
                if (mAdInfo.getBasicInfo().getJumpType() == AdData.JUMP_TYPE_DIY_BROWSER) {
                    // In-app browser jump: the click is reported but the activity stays open; the
                    // listener below dismisses it when that browser closes.
                    onAdClick();

                } else {
                    // Other jump types report the click, then finish and notify dismissal before
                    // JumpHelper runs with this activity.
                    onAdClick();
                    onAdDismissed();
                }

                // Runs after either branch above, with the ad's pBlockId rather than the block id
                // from the Intent.
                JumpHelper.getInstance().jump(AdxInterstitialActivity.this, mAdInfo, mAdInfo.getpBlockId(), new JumpListener() {
                    @Override
                    public void onBrowserClose() {
                        onAdDismissed();
                    }
                });
                break;
            // Hides the browser panel without ending the ad.
            case android.R.id.toggle: // 16908311
                if (null != mInternetExplorerRelativeLayout) {
                    mInternetExplorerRelativeLayout.setVisibility(View.GONE);
                }
                break;
            case android.R.id.button1: // 16908313 前进
                // Each WebView navigation button first checks that both the panel and the WebView
                // exist.
                if (null != mInternetExplorerRelativeLayout && null != mBrowserWebView) {
                    mBrowserWebView.goForward();
                }
                break;
            case android.R.id.button2: // 16908314:
                if (null != mInternetExplorerRelativeLayout && null != mBrowserWebView) {
                    mBrowserWebView.goBack();
                }
                break;
            case android.R.id.button3: // 16908315:
                if (null != mInternetExplorerRelativeLayout && null != mBrowserWebView) {
                    mBrowserWebView.reload();
                }
                break;
            // Close button; the only dismissal path besides an image click or a browser close.
            case android.R.id.closeButton: // 16908327:
                onAdDismissed();
                break;
            default:
                break;
        }
    }

    /**
     * finish() comes first so overridePendingTransition(0, 0) can remove the exit animation; the
     * SDK is then told about the dismissal.
     */
    private void onAdDismissed() {
        finish();
        overridePendingTransition(0, 0);
        AdxAdInterstitialSDK.getInstance().onAdDismissed(mAdInfo, mBlockId);
    }

    /**
     * Reports the click only; the caller decides whether the activity also closes.
     */
    private void onAdClick() {
        AdxAdInterstitialSDK.getInstance().onAdClicked(mAdInfo, mBlockId);
    }

    /**
     * Called once from show() after the views are built.
     */
    private void onAdPresent() {
        AdxAdInterstitialSDK.getInstance().onAdPresent(mAdInfo, mBlockId);
    }

    /**
     * Finishes first and then reports to the SDK. mBlockId may still be null here when the block
     * id check is what failed.
     */
    private void onAdFailed(ValretixAdsError error, String msg) {
        finish();
        AdxAdInterstitialSDK.getInstance().onAdFailure(mBlockId, error, msg);
    }

}
