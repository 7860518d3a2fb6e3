/*
 * Builds, entirely in code, the content view of a native interstitial ad. The view is a white
 * RelativeLayout with a 16:9 main image, an icon, a bold title, a description, a call-to-action
 * button and a small label in the lower-left corner, all filled from the NativeCustomBean's inner
 * bean. The constructor picks the starting orientation, sizes the root from the display metrics
 * and creates the child views. getPortraitView or getLandscapeView then set the orientation flag
 * and run refreshView, which applies orientation-specific layout rules and adds each child to the
 * root. Sibling positions are expressed through fixed view IDs, so children carry their IDs before
 * any rule refers to them.
 */
package com.valretix.platform.interstitialnative;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.adutil.parser.NativeCustomBean;
import com.valretix.common.utils.ContextUtil;

public class NativeView {
    private RelativeLayout mRootLayout;
    private ImageView mImageViewAd;
    private ImageView mImageViewIcon;
    private TextView mTitle;
    private TextView mDesc;
    private Button mButton;
    //靠左下角
    private TextView mTvInLeftBottom;
    //靠右下角
    private TextView mTvInRightBottom;
    /**
     * Fixed IDs that the refresh methods' RelativeLayout rules use to place views relative to one
     * another, e.g. the portrait title goes BELOW ID_AD_ICON.
     */
    private static final int ID_AD_ICON = 0x5F0101;
    private static final int ID_AD_IMAGE = 0x5F0102;
    private static final int ID_AD_TITLE = 0x5F0103;
    private static final int ID_AD_DESC = 0x5F0104;
    private static final int ID_AD_SCORE = 0x5F0105;

    private NativeCustomBean mNativeAdBean;

    private static final int PORTRAIT = 1;
    private static final int LANSCAPE = 2;
    /**
     * Read by the icon, title, description and button refresh methods to choose between the
     * portrait and landscape rule sets; the constructor sets it first and the two public getters
     * overwrite it.
     */
    private int mScreenStatus = PORTRAIT;
    private int screenWidth;
    private int screenHeight;
    /**
     * Root size in pixels, filled by getRootParams; refreshImg, refreshDesc and refreshButton
     * derive child widths from layoutWidth, so these must be set before any refresh runs.
     */
    private int layoutWidth;
    private int layoutHeight;

    /**
     * 获取竖屏的view
     *
     * @param context
     * @return
     */
    public View getPortraitView(Context context) {
        // The flag has to be set before refreshView because the icon, title, button and
        // description rules branch on it.
        mScreenStatus = PORTRAIT;
        refreshView(context);
        return mRootLayout;
    }

    /**
     * 获取横屏的view
     *
     * @param context
     * @return
     */
    public View getLandscapeView(Context context) {
        mScreenStatus = LANSCAPE;
        refreshView(context);
        return mRootLayout;
    }

    public Button getButton() {
        return mButton;
    }

    public ViewGroup getRootLayout() {
        return mRootLayout;
    }

    /**
     * The orientation found here sets only the initial flag; getRootParams reads the orientation
     * again on its own when it sizes the root, so the root size follows the device at construction
     * time, not a later getter call.
     */
    NativeView(Context context, NativeCustomBean mNativeAdBean) {
        this.mNativeAdBean = mNativeAdBean;
        if (ContextUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            mScreenStatus = PORTRAIT;
        } else {
            mScreenStatus = LANSCAPE;
        }
        initRoot(context);
        intiViews(context);
    }

    /**
     * Creates the child views once and gives the image, icon, title and description their fixed
     * IDs; their layout parameters are attached later by the refresh methods, not here.
     */
    private void intiViews(Context context) {
        //加载图片
        mImageViewAd = new ImageView(context);
        mImageViewAd.setId(ID_AD_IMAGE);

        mImageViewIcon = new ImageView(context);
        mImageViewIcon.setId(ID_AD_ICON);

        if (Build.VERSION.SDK_INT >= 17) {
            View.generateViewId();
        }

        mTitle = new TextView(context);
        mTitle.setId(ID_AD_TITLE);

        mDesc = new TextView(context);
        mDesc.setId(ID_AD_DESC);

        mButton = new Button(context);
        mButton.setTextColor(Color.WHITE);

        // setBackground(Drawable) only exists from API 16, so older versions fall back to
        // setBackgroundColor with the same color; the eight values are x/y radii for the four
        // corners, rounding each corner by 10 px.
        if (Build.VERSION.SDK_INT >= 16) {
            float[] roundMatrix = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
            RoundRectShape roundRectShape = new RoundRectShape(roundMatrix, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
            shapeDrawable.getPaint().setColor(Color.parseColor("#03a9f4"));
            shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
            mButton.setBackground(shapeDrawable);
        } else {
            mButton.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        mTvInLeftBottom = new TextView(context);
    }


    /**
     * The root must exist before obtainWindowParams and getRootParams because both call
     * mRootLayout.getContext(), and obtainWindowParams must run first since getRootParams scales
     * screenWidth or screenHeight.
     */
    private void initRoot(Context context) {
        mRootLayout = new RelativeLayout(context);
        mRootLayout.setFocusable(true);
        obtainWindowParams();
        mRootLayout.setLayoutParams(getRootParams());
        mRootLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Children are added in this order; positions come from ID-based rules, so the order only
     * affects drawing, and the lower-left label, added last, draws over the others.
     */
    private void refreshView(Context context) {
        refreshImg(context);
        refreshIcon(context);
        refreshTitle(context);
        refreshButton(context);
        refreshDesc(context);
        refreshLeftBottomText(context);
    }

    private void refreshImg(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = layoutWidth;
        // Keeps a 16:9 ratio with integer division, e.g. layoutWidth 918 gives 918 * 9 / 16 = 516
        // px.
        params.height = layoutWidth * 9 / 16;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mImageViewAd.setScaleType(ImageView.ScaleType.CENTER_CROP);//设置imageView控件的剪切
        mImageViewAd.setImageURI(Uri.parse(mNativeAdBean.nativeAdBean.imageUrl));
        mImageViewAd.setId(ID_AD_IMAGE);
        mRootLayout.addView(mImageViewAd, params);
    }

    private void refreshIcon(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mImageViewIcon.setImageURI(Uri.parse(mNativeAdBean.nativeAdBean.iconUrl));
        //横屏条件下，放到图片下面 左边
        params.addRule(RelativeLayout.BELOW, mImageViewAd.getId());
        // Both branches place the icon BELOW the main image with a 16 dp top margin; landscape
        // pins it left with an 8 dp indent so title and description can sit RIGHT_OF it, while
        // portrait centres it horizontally.
        if (mScreenStatus == LANSCAPE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.topMargin = dp2px(context, 16);
            params.leftMargin = dp2px(context, 8);
            //竖屏
        } else {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = dp2px(context, 16);
        }
        mRootLayout.addView(mImageViewIcon, params);
    }

    private void refreshTitle(Context context) {
        mTitle.setId(ID_AD_TITLE);
        mTitle.setText(mNativeAdBean.nativeAdBean.title);
        mTitle.setTextSize(18);
        mTitle.setTextColor(Color.BLACK);
        //加粗
        mTitle.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Portrait stacks the title under the icon; landscape puts it under the image and to the
        // right of the icon, on the icon's row.
        if (mScreenStatus == PORTRAIT) {
            params.addRule(RelativeLayout.BELOW, mImageViewIcon.getId());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.topMargin = dp2px(context, 16);
        } else {
            params.addRule(RelativeLayout.BELOW, mImageViewAd.getId());
            params.addRule(RelativeLayout.RIGHT_OF, mImageViewIcon.getId());

            params.topMargin = dp2px(context, 16);
            params.leftMargin = dp2px(context, 8);
        }
        mRootLayout.addView(mTitle, params);
    }

    private void refreshDesc(Context context) {
        mDesc.setId(ID_AD_DESC);
        mDesc.setText(mNativeAdBean.nativeAdBean.desc);
        mDesc.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The description always follows the title vertically; its width is a fraction of
        // layoutWidth, e.g. 918 * 0.65 = 596.7 truncates to 596 px in portrait and 918 * 0.5 gives
        // 459 px in landscape.
        params.addRule(RelativeLayout.BELOW, mTitle.getId());
        if (mScreenStatus == PORTRAIT) {
            params.width = (int) (layoutWidth * 0.65);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mDesc.setGravity(Gravity.CENTER);
            // These padding values are raw pixels, not dp.
            mDesc.setPadding(8, 8, 8, 8);
        } else {
            params.leftMargin = dp2px(context, 8);
            params.rightMargin = dp2px(context, 8);
            params.width = (int) (layoutWidth * 0.5);
            params.addRule(RelativeLayout.RIGHT_OF, mImageViewIcon.getId());
            mDesc.setGravity(Gravity.LEFT | Gravity.START);
        }
        mRootLayout.addView(mDesc, params);

    }

    /**
     * The label text and background are fixed; portrait makes a wide button, 65% of layoutWidth,
     * anchored bottom centre, while landscape sizes it to its text plus 8 dp padding at the right
     * edge below the title.
     */
    private void refreshButton(Context context) {
        mButton.setText("立即打开");
        mButton.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (mScreenStatus == PORTRAIT) {
            mButton.setTextSize(22);
            params.width = (int) (layoutWidth * 0.65);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = dp2px(context, 8);
            mRootLayout.addView(mButton, params);
        } else {
            mButton.setTextSize(14);
            params.addRule(RelativeLayout.BELOW, mTitle.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = dp2px(context, 8);
            int padding = dp2px(context, 8);
            mButton.setPadding(padding, padding, padding, padding);
            mRootLayout.addView(mButton, params);
        }
    }

    /**
     * Draws the fixed label over the lower-left corner of the root with a translucent grey
     * background; the padding here is in raw pixels.
     */
    private void refreshLeftBottomText(Context context) {
        mTvInLeftBottom.setTextColor(Color.WHITE);
        mTvInLeftBottom.setTextSize(12);
        mTvInLeftBottom.setBackgroundColor(Color.GRAY);
        mTvInLeftBottom.setAlpha(0.8f);
        mTvInLeftBottom.setPadding(8, 0, 8, 0);
        mTvInLeftBottom.setText("广告");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRootLayout.addView(mTvInLeftBottom, params);
    }

    private void intiRightBottomText(Context context) {
        mTvInRightBottom = new TextView(context);
        mTvInRightBottom.setTextColor(Color.WHITE);
        mTvInRightBottom.setTextSize(12);
        mTvInRightBottom.setBackgroundColor(Color.GRAY);
        mTvInRightBottom.setAlpha(0.8f);
        mTvInRightBottom.setText(mNativeAdBean.nativeAdBean.platformName);
        RelativeLayout.LayoutParams paramsTvRight = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsTvRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsTvRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRootLayout.addView(mTvInRightBottom, paramsTvRight);
    }


    /**
     * Centres the root in its parent and fixes its size from the display: portrait takes 85% of
     * the screen width with a 640:913 width-to-height ratio, landscape takes 85% of the screen
     * height with a 620:760 height-to-width ratio.
     */
    private RelativeLayout.LayoutParams getRootParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Example: a 1080 px wide portrait screen gives layoutWidth (int)(1080 * 0.85f) = 918 and
        // layoutHeight 918 * 913 / 640 = 1309; a 1080 px tall landscape screen gives layoutHeight
        // 918 and layoutWidth 918 * 760 / 620 = 1125.
        if (ContextUtil.getOrientation(mRootLayout.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            layoutWidth = (int) (screenWidth * 0.85f);
            layoutHeight = layoutWidth * 913 / 640;
        } else {
            layoutHeight = (int) (screenHeight * 0.85f);
            layoutWidth = layoutHeight * 760 / 620;
        }
        params.width = layoutWidth;
        params.height = layoutHeight;
        return params;
    }

    /**
     * Reads the default display's pixel size into screenWidth and screenHeight; if the window
     * service is absent both stay 0, and getRootParams then sizes the root at 0 x 0.
     */
    private void obtainWindowParams() {
        WindowManager wm = (WindowManager) mRootLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
    }

    /**
     * 根据屏幕密度将 dp 转成 px
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 is
        // 4.5 + 0.5 = 5 px where plain truncation would give 4, and 16 dp at density 2.75 gives 44
        // px.
        return (int) (dpValue * scale + 0.5f);
    }

}
