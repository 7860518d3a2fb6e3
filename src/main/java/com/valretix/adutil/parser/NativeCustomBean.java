package com.valretix.adutil.parser;

/**
 * A native ad prepared for a template interstitial or video: the native ad itself plus the local
 * template html path and the template values (show time, score, action text) it is shown with.
 */
public class NativeCustomBean {

    // 广告位id
    public String ourBlockId;
    // 原生广告数据
    public NativeAdBean nativeAdBean;
    // 模板html本地路径
    public String htmlPath;
    // 模板展示时间
    public String time;
    // 评分
    public String score;
    // 行动按钮文字
    public String action;

    public NativeCustomBean(String ourBlockId, NativeAdBean nativeAdBean, String htmlPath,
                            String time, String score, String action) {
        this.ourBlockId = ourBlockId;
        this.nativeAdBean = nativeAdBean;
        this.htmlPath = htmlPath;
        this.time = time;
        this.score = score;
        this.action = action;
    }
}
