/*
 * Gathers the settings for a FloatValretixInfoView and, in build, creates its four panels with a
 * shared text size and colour. Setters that take a boxed Integer ignore null, so unset values keep
 * the defaults. build must run on the main thread, falls back to an in-memory log strategy when
 * none was given, and hands the builder itself to the view.
 */
package com.valretix.ads.checker.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.valretix.ads.checker.bean.AppInfoBean;
import com.valretix.ads.checker.logger.ILogStrategy;
import com.valretix.ads.checker.logger.LogInMem;
import com.valretix.ads.checker.view.info.AppInfoView;
import com.valretix.ads.checker.view.info.CacheView;
import com.valretix.ads.checker.view.info.CheckView;
import com.valretix.ads.checker.view.info.LogView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Collects settings for FloatValretixInfoView. build() creates the four panels, and the view reads
 * them and the other settings straight from these package-private fields.
 */
public class FloatInfoBuilder {
    /**
     * Width defaults to the full parent width and height to the content height, both expressed as
     * LayoutParams size constants.
     */
    final private int DEFAULT_WIDTH = ViewGroup.LayoutParams.MATCH_PARENT;
    final private int DEFAULT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
    final private int DEFAULT_FONT_SIZE = 14;
    final private int DEFAULT_FONT_COLOR = Color.BLACK;
    final private int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    final private String DEFAULT_TEXT = "";

    Context context;
    AppInfoView appInfoView;
    CheckView checkView;
    LogView logView;
    CacheView cacheView;

    /**
     * Starts as an empty set and is never set to null, because setBlockIdsFromClients swaps a null
     * argument for a fresh set.
     */
    Set<String> blockIdsFromClients = new HashSet<>();
    /**
     * The check panel prefers this parsed object and uses jsonObjectString only when this is null.
     */
    JSONObject jsonObject = null;
    String jsonObjectString = null;
    AppInfoBean appInfoBean;
    ILogStrategy logStrategyImpl;

    int width = DEFAULT_WIDTH;
    int height = DEFAULT_HEIGHT;
    int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    int textColor = DEFAULT_FONT_COLOR;
    int textSize = DEFAULT_FONT_SIZE;

    private FloatInfoBuilder(Context context) {
        this.context = context;
    }

    public static FloatInfoBuilder create(@NonNull Context context) {
        return new FloatInfoBuilder(context);
    }

    public FloatInfoBuilder setLogStrategyImpl(ILogStrategy logStrategyImpl) {
        this.logStrategyImpl = logStrategyImpl;
        return this;
    }

    public FloatInfoBuilder setAppInfoBean(AppInfoBean appInfoBean) {
        this.appInfoBean = appInfoBean;
        return this;
    }

    public FloatInfoBuilder setBlockIdsFromClients(Set<String> blockIdsFromClients) {
        if (blockIdsFromClients == null) {
            blockIdsFromClients = new HashSet<>();
        }
        this.blockIdsFromClients = blockIdsFromClients;
        return this;
    }

    /**
     * Null keeps the current width; the height, colour and text size setters below follow the same
     * rule.
     */
    public FloatInfoBuilder setWidth(@Nullable Integer width) {
        if (width != null) {
            this.width = width;
        }
        return this;
    }

    public FloatInfoBuilder setHeight(@Nullable Integer height) {
        if (height != null) {
            this.height = height;
        }
        return this;
    }

    public FloatInfoBuilder setBackgroundColor(@Nullable Integer backgroundColor) {
        if (backgroundColor != null) {
            this.backgroundColor = backgroundColor;
        }
        return this;
    }

    public FloatInfoBuilder setTextColor(@Nullable Integer textColor) {
        if (textColor != null) {
            this.textColor = textColor;
        }
        return this;
    }

    public FloatInfoBuilder setTextSize(@Nullable Integer textSize) {
        if (textSize != null) {
            this.textSize = textSize;
        }
        return this;
    }

    /**
     * No parsing happens here; the string goes unchanged to the check panel when the check tab is
     * selected.
     */
    public FloatInfoBuilder setJsonObjectString(@Nullable String jsonObjectString) {
        this.jsonObjectString = jsonObjectString;
        return this;
    }

    public FloatInfoBuilder setJsonObject(@Nullable JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    @MainThread
    public FloatValretixInfoView build() {
        // Throws when called off the main thread, because the panels created here are Android
        // views.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalArgumentException("must be main thread");
        }
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Without a strategy, the log panel is backed by a LogInMem, so the log view always has a
        // source.
        if (logStrategyImpl == null) {
            logStrategyImpl = new LogInMem();
        }
        // Each call to build creates four new panels and overwrites these fields; only the
        // app-info panel receives the AppInfoBean.
        appInfoView = new AppInfoView(context)
                .setTextSize(textSize)
                .setTextColor(textColor)
                .setAppInfoBean(appInfoBean);
        checkView = new CheckView(context)
                .setTextSize(textSize)
                .setTextColor(textColor);
        logView = new LogView(logStrategyImpl, context)
                .setTextSize(textSize)
                .setTextColor(textColor);
        cacheView = new CacheView(context)
                .setTextSize(textSize)
                .setTextColor(textColor);

        // The view keeps this builder and reads the JSON fields again on every check-tab
        // selection, so later calls to setJsonObject or setJsonObjectString still take effect.
        return new FloatValretixInfoView(this);
    }
}
