package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.ads.checker.bean.AppInfoBean;

/**
 * Panel above the tabs: one line each for app name, package, SDK version, channel, environment
 * and the latest config id. The text is rebuilt whenever the bean or the config id changes.
 */
public class AppInfoView {
    private AppInfoBean mAppInfoBean;
    private String mConfigId = "";
    private LinearLayout layout;
    private TextView tvInfo;

    public AppInfoView(Context context) {
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvInfo = new TextView(context);
        tvInfo.setLayoutParams(lp);

        layout.addView(tvInfo);
        updateUI();
    }

    public View getView() {
        return layout;
    }

    /**
     * Without a bean only the config id line is shown.
     */
    private void updateUI() {
        StringBuilder builder = new StringBuilder();
        if (mAppInfoBean != null) {
            builder.append("应用名称：").append(mAppInfoBean.getAppName()).append("\n")
                    .append("应用包名：").append(mAppInfoBean.getPackageName()).append("\n")
                    .append("SDK版本：").append(mAppInfoBean.getSdkVersion()).append("\n")
                    .append("渠道ID：").append(mAppInfoBean.getChannelId()).append("\n")
                    .append("当前环境：").append(mAppInfoBean.getEnvironment()).append("\n");
        }
        builder.append("配置ID：").append(mConfigId);
        tvInfo.setText(builder.toString());
    }

    public AppInfoView setAppInfoBean(AppInfoBean appInfoBean) {
        mAppInfoBean = appInfoBean;
        updateUI();
        return this;
    }

    /**
     * Replaces the shown config id with the latest one reported.
     */
    public AppInfoView setConfigId(String configId) {
        mConfigId = configId;
        updateUI();
        return this;
    }

    public AppInfoView setLayoutParams(ViewGroup.LayoutParams params) {
        layout.setLayoutParams(params);
        return this;
    }

    public AppInfoView setTextColor(int color) {
        tvInfo.setTextColor(color);
        return this;
    }

    public AppInfoView setTextSize(float textSize) {
        tvInfo.setTextSize(textSize);
        return this;
    }
}
