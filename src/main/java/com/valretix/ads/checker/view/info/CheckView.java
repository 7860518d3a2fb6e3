package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.ads.checker.checker.CheckListener;
import com.valretix.ads.checker.checker.PackageChecker;

import org.json.JSONObject;

/**
 * Integration check panel: runs the task list through one PackageChecker and shows its formatted
 * result or error. It must be built on the main thread, so the checker answers there.
 */
public class CheckView implements CheckListener {
    /**
     * One checker for the life of the panel. It runs the task list once; a later checkPackage only
     * registers this view again, and the panel keeps showing the first result.
     */
    private PackageChecker mPackageChecker;
    private LinearLayout layout;
    private TextView tvInfo;

    public CheckView(Context context) {
        mPackageChecker = new PackageChecker();
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvInfo = new TextView(context);
        tvInfo.setLayoutParams(lp);

        layout.addView(tvInfo);
    }

    public View getView() {
        return layout;
    }

    public void checkPackage(Context context, JSONObject checkJson) {
        mPackageChecker.checkAsync(context, checkJson, this);
    }

    /**
     * A string that is not JSON is reported at once through onFailed.
     */
    public void checkPackage(Context context, String checkJsonStr) {
        mPackageChecker.checkAsync(context, checkJsonStr, this);
    }

    @Override
    public void onResponse(String formattedMsg) {
        tvInfo.setText(formattedMsg);
    }

    @Override
    public void onFailed(String errorMsg) {
        tvInfo.setText("检测失败：" + errorMsg);
    }

    public CheckView setLayoutParams(LinearLayout.LayoutParams params) {
        layout.setLayoutParams(params);
        return this;
    }

    public CheckView setTextColor(int color) {
        tvInfo.setTextColor(color);
        return this;
    }

    public CheckView setTextSize(float textSize) {
        tvInfo.setTextSize(textSize);
        return this;
    }
}
