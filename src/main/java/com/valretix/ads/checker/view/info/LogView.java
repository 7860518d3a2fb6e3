/*
 * Shows a vertical panel with a tappable row above a log text, and leaves storage of the lines to
 * the supplied ILogStrategy. addLog formats a LogBean and hands it to the strategy, then updateUI
 * reads back the strategy's full list and redraws every line. Tapping the top row clears both the
 * strategy and the shown text. Setters return the same instance for chaining.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.logger.ILogStrategy;

import java.util.List;

public class LogView {
    private ILogStrategy mLogStrategy;
    private LinearLayout layout;
    private TextView tvClear;
    private TextView tvInfo;

    public LogView(ILogStrategy strategy, Context context) {
        mLogStrategy = strategy;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvClear = new TextView(context);
        tvClear.setText("清空");
        tvClear.setClickable(true);
        tvClear.setEnabled(true);
        tvClear.setBackgroundColor(Color.WHITE);
        tvClear.setTextColor(Color.parseColor("#2095F2"));
        tvClear.setLayoutParams(lp);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The strategy is cleared first, so the next addLog redraws only lines added after
                // this tap.
                mLogStrategy.clear();
                tvInfo.setText("");
            }
        });

        tvInfo = new TextView(context);
        tvInfo.setLayoutParams(lp);

        layout.addView(tvClear);
        layout.addView(tvInfo);
    }

    public View getView() {
        return layout;
    }

    public void addLog(LogBean bean) {
        // Each stored line is the bean's time, two spaces, then its message.
        mLogStrategy.addLog(bean.getTime() + "  " + bean.getMessage());
        updateUI();
    }

    private void updateUI() {
        // The strategy decides which lines are kept, so the view shows exactly what getLogs
        // returns.
        List<String> logs = mLogStrategy.getLogs();
        tvInfo.setText("");
        StringBuilder builder = new StringBuilder();
        for (String line : logs) {
            builder.append(line).append("\n");
        }
        tvInfo.append(builder.toString());
    }

    public LogView setTextColor(int color) {
        tvInfo.setTextColor(color);
        return this;
    }

    /**
     * Only the log text is resized here, so the top row keeps its size.
     */
    public LogView setTextSize(float textSize) {
        tvInfo.setTextSize(textSize);
        return this;
    }
}
