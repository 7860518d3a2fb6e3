/*
 * Shows a vertical panel with a tappable row above an info text that lists cache entries, one line
 * per entry. reportConfigError appends an entry, and refreshPlatformStatus adds or replaces an
 * entry keyed by its third id. Both then redraw the whole list through updateUI. The cacheBeans
 * list and the thirdIdToIndex map are shared state kept in step: the map stores list positions,
 * which stay valid because entries are only appended or replaced, never removed. Setters return
 * the same instance so calls can be chained.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.ICacheBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheView {

    private List<ICacheBean> cacheBeans = new ArrayList<>();
    /**
     * Maps a third id to its slot in cacheBeans, so a later status for the same id overwrites that
     * row instead of adding a new one.
     */
    private Map<String, Integer> thirdIdToIndex = new HashMap<>();
    private LinearLayout layout;
    private TextView tvClear;
    private TextView tvInfo;

    public CacheView(Context context) {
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
                // This clears only the shown text. cacheBeans keeps its entries, so the next
                // report or refresh redraws every row.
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

    /**
     * Rebuilds the whole text on each call, one line per entry in the form status, two spaces,
     * message.
     */
    private void updateUI() {
        tvInfo.setText("");
        StringBuilder builder = new StringBuilder();
        for (ICacheBean bean : cacheBeans) {
            builder.append(bean.getStatus()).append("  ")
                    .append(bean.getMsg()).append("\n");
        }
        tvInfo.append(builder.toString());
    }

    public CacheView reportConfigError(ConfigErrorBean bean) {
        // Config errors are always appended and never merged, so reporting the same error twice
        // shows two rows.
        cacheBeans.add(bean);
        updateUI();
        return this;
    }

    public CacheView refreshPlatformStatus(CacheBean cacheBean) {
        // Example: ids a then b take slots 0 and 1. A second status for a replaces slot 0, so the
        // row count stays at 2.
        if (thirdIdToIndex.containsKey(cacheBean.getThirdId())) {
            cacheBeans.set(thirdIdToIndex.get(cacheBean.getThirdId()), cacheBean);
        } else {
            thirdIdToIndex.put(cacheBean.getThirdId(), cacheBeans.size());
            cacheBeans.add(cacheBean);
        }
        updateUI();
        return this;
    }


    public CacheView setTextColor(int color) {
        tvInfo.setTextColor(color);
        return this;
    }

    public CacheView setTextSize(float textSize) {
        tvInfo.setTextSize(textSize);
        tvClear.setTextSize(textSize);
        return this;
    }
}
