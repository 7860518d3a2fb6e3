/*
 * Converts an ad-serving response between JSON, Android Parcels and plain Java objects. AdData
 * holds the response-level ids, adType, blockId and usedTime plus a list of AdInfo entries, and
 * each AdInfo bundles a BasicInfo, an EventTraking and an ExtraInfo. AdData and all four nested
 * types pair decode with encode, and writeToParcel with a Parcel constructor and CREATOR.
 * AdData.decode reads the top-level keys first, then builds each entry and stamps the
 * response-level values onto it, so fields set on the AdData before the call are what the entries
 * receive. JSON carries the ids, adType and the entries; blockId, usedTime and the entries'
 * p-prefixed copies travel only through a Parcel.
 */
package com.valretix.adutil.parser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response model. decode and encode override the JSON pair from BaseModel's hierarchy, and the
 * Parcel methods at the end carry the same top-level fields plus the entry list.
 */
public class AdData extends BaseModel implements Parcelable, Cloneable {

    public static final String KEY_AD_DATA = "AdData";
    /**
     * 静默下载
     */
    public static final int JUMP_TYPE_SLIENT_DOWNLOAD = 0;

    /**
     * 跳转AppStore
     */
    public static final int JUMP_TYPE_APP_STORE = 1;

    /**
     * 系统浏览器
     */
    public static final int JUMP_TYPE_SYSTEM_BROWSER = 2;

    /**
     * 自带浏览器
     */
    public static final int JUMP_TYPE_DIY_BROWSER = 3;

    /**
     * 通知栏下载
     */
    public static final int JUMP_TYPE_NOTIFICATION = 7;


    /**
     * The codes are not contiguous: no constant here is 6. decode stores whatever int arrives in
     * adType, and nothing in this class checks it against these values.
     */
    public static final int AD_TYPE_SDK = 0;
    /**
     * 激励视频原生广告
     */
    public static final int AD_TYPE_VIDEO = 1;
    /**
     * 插屏原生广告
     */
    public static final int AD_TYPE_INTERSTITIAL = 2;

    public static final int AD_TYPE_DIY = 3;
    /**
     * 开屏原生广告
     */
    public static final int AD_TYPE_SPLASH = 4;


    public static final int AD_TYPE_NATIVE = 5;


    public static final int AD_TYPE_BANNER = 7;

    public static final int AD_TYPE_FEED_AD = 8;

    /**
     * These three keys are public, unlike the rest. decode reads them and encode writes them at
     * the top level of the response object, next to adType and adInfo, not inside an entry.
     */
    public static final String KEY_DSP_ID = "dspId";

    public static final String KEY_BID_ID = "bidId";

    public static final String KEY_OUT_BID_ID = "outBidId";



    /**
     * adType and adInfo sit at the top level. basicInfo and eventTraking name sub-objects inside
     * each adInfo element, and the keys from chargeType on name fields inside those sub-objects.
     * The sub-object key for ExtraInfo is not here: AdInfo uses the literal "extraInfo".
     */
    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_AD_INFO = "adInfo";
    private static final String KEY_BASIC_INFO = "basicInfo";
    private static final String KEY_CHARGE_TYPE = "chargeType";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_PRICE = "price";
    private static final String KEY_AD_ID = "adId";
    private static final String KEY_AD_UNIT_ID = "adUnitId";
    private static final String KEY_ORIGINALITY_ID = "originalityId";
    private static final String KEY_AD_NAME = "adName";
    private static final String KEY_AD_DESC = "adDesc";
    private static final String KEY_TARGET_URL = "targetUrl";
    private static final String KEY_JUMP_TYPE = "jumpType";
    private static final String KEY_DEEP_LINK = "deepLink";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_ICON_URL = "iconUrl";
    private static final String KEY_EVENT_TRAKING = "eventTraking";
    private static final String KEY_CLICK_URL = "reportDataClickUrl";
    private static final String KEY_SHOW_URL = "reportDataShowUrl";
    private static final String KEY_HTML_CLOSE_URL = "reportDataHtmlCloseUrl";
    private static final String KEY_VIDEO_END_URL = "reportDataVideoEndUrl";
    /**
     * Not the key AdInfo reads its ExtraInfo from; that key is the literal "extraInfo".
     */
    public static final String KEY_EXTRA_DATA = "extra_data";

    /**
     * ExtraInfo's decode and encode share each of these strings. Changing one changes both the
     * read side and the write side, and JSON written under the old string will no longer be read.
     */
    private static final String KEY_VIDEO_URL = "videoUrl";
    private static final String KEY_HTML_URL = "htmlUrl";
    private static final String KEY_MUTE_BTN = "isShowMuteButton";
    private static final String KEY_CLOSE_BTN = "isShowCloseButton";
    private static final String KEY_DOWNLOAD_BTN = "isShowDownloadButton";
    private static final String KEY_PROGRESS_BTN = "isShowProgressButton";
    private static final String KEY_IMG_URLS = "imgUrls";
    private static final String KEY_ORIGINALITY_TITILE = "originalityTitle";
    private static final String KEY_ORIGINALITY_DESC = "originalityDesc";
    private static final String KEY_BORDER = "border";
    private static final String KEY_CLOSE_BTN_DELAYSHOW = "isCloseButtonDelayShow";
    private static final String KEY_CLOSE_BTN_DELAYSHOWTIMES = "closeButtonDelayShowTimes";
    private static final String KEY_AD_SUB_TYPE = "adSubType";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_LABEL_URL = "boutiqueLabelUrl";
    private static final String KEY_CLOSE_URL = "closeButtonUrl";
    private static final String KEY_PLAY_INTERVAL = "playInterval";
    private static final String KEY_ANIMATION_EFFECT = "animationEffect";
    private static final String KEY_SKIP_BUTTON = "isShowSkipButton";
    private static final String KEY_SHOW_COUNTDOWN = "iShowCountdown";
    private static final String KEY_WAIT_TIME = "waitTime";
    private static final String KEY_SHOW_TIME = "showTime";
    private static final String KEY_ACTION_TEXT = "actionText";
    private static final String KEY_SCORE = "score";

    /**
     * Like outBidId, adType, bidId, blockId and usedTime below, one value per response. decode
     * copies these values into each AdInfo's p-prefixed fields, which gives each entry a value of
     * its own.
     */
    private String dspId;//广告渠道id

    public String getBidId() {
        return bidId;
    }

    /**
     * Only the top-level value changes; entries built by an earlier decode keep the pBidId they
     * were given. The same holds for the other setters of response-level fields here.
     */
    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public String getDspId() {
        return dspId;
    }

    public void setDspId(String dspId) {
        this.dspId = dspId;
    }

    public String getOutBidId() {
        return outBidId;
    }

    public void setOutBidId(String outBidId) {
        this.outBidId = outBidId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getBlockId() {
        return blockId;
    }

    /**
     * blockId reaches entries only through decode's copy step, so it must be set before decode;
     * entries that already exist keep their old pBlockId.
     */
    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public int getUsedTime() {
        return usedTime;
    }

    /**
     * Like setBlockId, this must come before decode to reach the entries' pUsedTime.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    private String outBidId;//外部bidId
    private int adType;//广告类型

    /**
     * After decode this is "" rather than null when the key is missing, since optString falls back
     * to an empty string.
     */
    private String bidId;
    /**
     * No JSON key maps to this field: decode neither reads nor clears it, and encode does not
     * write it. It is set through setBlockId, the six-argument constructor or a Parcel.
     */
    private String blockId;//请求blockId
    /**
     * Like blockId, this is not part of the JSON form. It holds 0 unless setUsedTime or a Parcel
     * sets it, because the six-argument constructor leaves it out.
     */
    private int usedTime;//刷出总花费时间(从引擎请求到解析完毕)


    //RTB广告的基本信息
    private List<AdInfo> adInfos;

    /**
     * Null until a decode meets a non-empty adInfo array or a caller sets a list. The field's own
     * list is returned, so changes made through it show up in later encode and writeToParcel
     * calls.
     */
    public List<AdInfo> getAdInfos() {
        return adInfos;
    }

    /**
     * Stores the reference as given and does not stamp response-level values onto the entries;
     * each entry keeps whatever p-values it already holds.
     */
    public void setAdInfos(List<AdInfo> adInfos) {
        this.adInfos = adInfos;
    }


    @SneakyThrows
    @Override
    public AdData clone() {
        return (AdData) super.clone();
    }

    /**
     * Reads the three ids and adType from the object, then rebuilds the entry list from the adInfo
     * array. Each new entry is stamped with this instance's response-level fields as it is
     * created. Nothing is returned; results are read through the getters.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        // A null object leaves every field unchanged.
        if (null != jsonObject) {

            // optString falls back to "" for a missing key, so after a decode of a non-null object
            // the three ids are never null.
            dspId = jsonObject.optString(KEY_DSP_ID);

            bidId = jsonObject.optString(KEY_BID_ID);
            outBidId = jsonObject.optString(KEY_OUT_BID_ID);
            // Must stay ahead of the adInfo loop, which copies these fields into each entry.
            // Missing keys give "" for the ids and 0 for adType, which is the value of
            // AD_TYPE_SDK.
            adType = jsonObject.optInt(KEY_AD_TYPE);

            // optJSONArray gives null both for a missing key and for a value that is not an array.
            JSONArray adInfo = jsonObject.optJSONArray(KEY_AD_INFO);
            // With no array, or an empty one, adInfos is not reassigned. A fresh instance keeps
            // null, and a reused instance keeps the entries from its previous decode while its ids
            // change.
            if (null != adInfo && adInfo.length() > 0) {
                // Each qualifying decode starts a new list, so earlier entries are dropped, not
                // appended to.
                adInfos = new ArrayList<>();
                int len = adInfo.length();
                for (int i = 0; i < len; i++) {
                    AdInfo data = new AdInfo();
                    // optJSONObject(i) gives null for an element that is not an object, and
                    // AdInfo.decode then leaves all three parts null. The entry is still added
                    // below, so the list always has one entry per array element.
                    data.decode(adInfo.optJSONObject(i));
                    // 复制外层AdData解析出的公共字段
                    data.pDspId = dspId;
                    data.pBidId = bidId;
                    data.pOutBidId = outBidId;
                    data.pAdType = adType;
                    // blockId and usedTime come from this instance's fields, not from jsonObject.
                    // Entries therefore get whatever was set before decode: null and 0 on an
                    // instance built with the no-argument constructor.
                    data.pBlockId = blockId;
                    data.pUsedTime = usedTime;
                    adInfos.add(data);
                }
            }

        }
    }

    /**
     * Builds a new object with the three ids and adType, plus an adInfo array when the list is
     * non-empty. params is ignored, and each entry is encoded with null. blockId, usedTime and the
     * entries' p-fields are not written; decoding the result restores the ids and adType and
     * re-stamps the entries from them.
     */
    @Override
    public JSONObject encode(Object params) {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null id is left out and comes
            // back as "" through decode's optString.
            jsonObject.put(KEY_DSP_ID, dspId);
            jsonObject.put(KEY_BID_ID, bidId);
            jsonObject.put(KEY_OUT_BID_ID, outBidId);
            jsonObject.put(KEY_AD_TYPE, adType);

            if (null != adInfos && !adInfos.isEmpty()) {

                JSONArray jsonArray = new JSONArray();

                for (AdInfo adInfo : adInfos) {
                    // An entry whose parts are null yields an object missing some or all of its
                    // keys, as AdInfo.encode explains, and it is added to the array as it is.
                    jsonArray.put(adInfo.encode(null));
                }

                jsonObject.put(KEY_AD_INFO, jsonArray);
            }

        } catch (JSONException e) {
            // A JSONException here ends the try early. The object built up to that put is still
            // returned, so callers get a partial result rather than an exception.
            e.printStackTrace();
        }

        return jsonObject;

    }

    //广告的基本信息
    public static class BasicInfo extends BaseModel implements Parcelable {
        private int chargeType;//计费类型
        private int currency;//出价币种
        private float price;//广告价格（单位：人民币分）
        private String adId;//广告 ID
        private String adUnitId;//广告位 ID
        private String originalityId;//广告创意 ID
        private String adName;// 广告名称
        private String adDesc;//广告描述
        private String targetUrl;//广告落地页地址
        /**
         * decode accepts any int for this field; nothing here checks it against AdData's
         * JUMP_TYPE_ constants.
         */
        private int jumpType;//跳转类型  0 静默下载，1 跳转 app store，2 系统浏览器，3SDK 自带浏览器
        private String deepLink;//deeplink 跳转地址
        private String packageName;//应用包名
        private String iconUrl;//Icon 的 URL 地址

        public int getChargeType() {
            return chargeType;
        }

        public void setChargeType(int chargeType) {
            this.chargeType = chargeType;
        }

        public int getCurrency() {
            return currency;
        }

        public void setCurrency(int currency) {
            this.currency = currency;
        }

        public float getPrice() {
            return price;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public void setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public String getOriginalityId() {
            return originalityId;
        }

        public void setOriginalityId(String originalityId) {
            this.originalityId = originalityId;
        }

        public String getAdName() {
            return adName;
        }

        public void setAdName(String adName) {
            this.adName = adName;
        }

        public String getAdDesc() {
            return adDesc;
        }

        public void setAdDesc(String adDesc) {
            this.adDesc = adDesc;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        public int getJumpType() {
            return jumpType;
        }

        public void setJumpType(int jumpType) {
            this.jumpType = jumpType;
        }

        public String getDeepLink() {
            return deepLink;
        }

        public void setDeepLink(String deepLink) {
            this.deepLink = deepLink;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        /**
         * Overwrites every field from the object: missing int keys become 0 and missing string
         * keys become "". A second decode therefore replaces earlier values rather than merging
         * with them.
         */
        @Override
        public void decode(JSONObject jsonObject) {

            if (null != jsonObject) {

                chargeType = jsonObject.optInt(KEY_CHARGE_TYPE);
                currency = jsonObject.optInt(KEY_CURRENCY);
                // A missing or non-numeric "price" reads as 0.
                price = (float) jsonObject.optDouble(KEY_PRICE, 0);
                adId = jsonObject.optString(KEY_AD_ID);
                adUnitId = jsonObject.optString(KEY_AD_UNIT_ID);
                originalityId = jsonObject.optString(KEY_ORIGINALITY_ID);
                adName = jsonObject.optString(KEY_AD_NAME);
                adDesc = jsonObject.optString(KEY_AD_DESC);
                targetUrl = jsonObject.optString(KEY_TARGET_URL);
                jumpType = jsonObject.optInt(KEY_JUMP_TYPE);
                deepLink = jsonObject.optString(KEY_DEEP_LINK);
                packageName = jsonObject.optString(KEY_PACKAGE_NAME);
                iconUrl = jsonObject.optString(KEY_ICON_URL);

            }
        }

        /**
         * Writes all thirteen fields under the keys decode reads, so for a finite price
         * decode(encode(x)) gives back the same values. The one exception is null strings, which
         * put drops and which return as "". The result is never null, because the object is
         * created as the first step of the try.
         */
        @Override
        public JSONObject encode(Object params) {

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject();

                jsonObject.put(KEY_CHARGE_TYPE, chargeType);
                jsonObject.put(KEY_CURRENCY, currency);
                // price is widened to double here, so 0.1f is written as 0.10000000149011612. A
                // NaN price (set through setPrice) makes put throw JSONException. The catch then
                // returns an object holding only chargeType and currency.
                jsonObject.put(KEY_PRICE, price);
                jsonObject.put(KEY_AD_ID, adId);
                jsonObject.put(KEY_AD_UNIT_ID, adUnitId);
                jsonObject.put(KEY_ORIGINALITY_ID, originalityId);
                jsonObject.put(KEY_AD_NAME, adName);
                jsonObject.put(KEY_AD_DESC, adDesc);
                jsonObject.put(KEY_TARGET_URL, targetUrl);
                jsonObject.put(KEY_JUMP_TYPE, jumpType);
                jsonObject.put(KEY_DEEP_LINK, deepLink);
                jsonObject.put(KEY_PACKAGE_NAME, packageName);
                jsonObject.put(KEY_ICON_URL, iconUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }


            return jsonObject;
        }

        /**
         * Returns 0 because none of the values written to the Parcel is a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the fields in a fixed order that the Parcel constructor reads back one for one,
         * so a new field must be added at the same position in both. flags is not used. Null
         * strings are allowed, and readString returns them as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.chargeType);
            dest.writeInt(this.currency);
            dest.writeFloat(this.price);
            dest.writeString(this.adId);
            dest.writeString(this.adUnitId);
            dest.writeString(this.originalityId);
            dest.writeString(this.adName);
            dest.writeString(this.adDesc);
            dest.writeString(this.targetUrl);
            dest.writeInt(this.jumpType);
            dest.writeString(this.deepLink);
            dest.writeString(this.packageName);
            dest.writeString(this.iconUrl);
        }

        /**
         * Leaves ints and price at 0 and strings null. decode, by contrast, yields "" for strings
         * missing from the JSON.
         */
        public BasicInfo() {
        }

        /**
         * Any mismatch with writeToParcel's order would shift every later value into the wrong
         * field.
         */
        protected BasicInfo(Parcel in) {
            this.chargeType = in.readInt();
            this.currency = in.readInt();
            this.price = in.readFloat();
            this.adId = in.readString();
            this.adUnitId = in.readString();
            this.originalityId = in.readString();
            this.adName = in.readString();
            this.adDesc = in.readString();
            this.targetUrl = in.readString();
            this.jumpType = in.readInt();
            this.deepLink = in.readString();
            this.packageName = in.readString();
            this.iconUrl = in.readString();
        }

        /**
         * Android finds this public static field by its name CREATOR when rebuilding the object;
         * AdInfo's Parcel constructor reaches it through readParcelable.
         */
        public static final Parcelable.Creator<BasicInfo> CREATOR = new Parcelable.Creator<BasicInfo>() {
            @Override
            public BasicInfo createFromParcel(Parcel source) {
                return new BasicInfo(source);
            }

            @Override
            public BasicInfo[] newArray(int size) {
                return new BasicInfo[size];
            }
        };
    }

    //广告事件追踪
    public static class EventTraking extends BaseModel implements Parcelable {

        private List<String> reportDataClickUrls;//广告点击回调地址
        private List<String> reportDataShowUrls;//广告曝光回调地址
        private List<String> reportHtmlClosetUrls;//图文关闭回调地址
        private List<String> reportDataVideoEndUrls;//视频播放完成回调地址

        /**
         * May be null: decode sets a list only for a non-empty array, so each getter here needs a
         * null check before iteration.
         */
        public List<String> getReportDataClickUrls() {
            return reportDataClickUrls;
        }

        public void setReportDataClickUrls(List<String> reportDataClickUrls) {
            this.reportDataClickUrls = reportDataClickUrls;
        }

        public List<String> getReportDataShowUrls() {
            return reportDataShowUrls;
        }

        public void setReportDataShowUrls(List<String> reportDataShowUrls) {
            this.reportDataShowUrls = reportDataShowUrls;
        }

        public List<String> getReportHtmlClosetUrls() {
            return reportHtmlClosetUrls;
        }

        public void setReportHtmlClosetUrls(List<String> reportHtmlClosetUrls) {
            this.reportHtmlClosetUrls = reportHtmlClosetUrls;
        }

        public List<String> getReportDataVideoEndUrls() {
            return reportDataVideoEndUrls;
        }

        public void setReportDataVideoEndUrls(List<String> reportDataVideoEndUrls) {
            this.reportDataVideoEndUrls = reportDataVideoEndUrls;
        }


        /**
         * Handles the four arrays the same way. A present, non-empty array becomes a new
         * ArrayList. A missing or empty one leaves that field as it was, so on a fresh object it
         * stays null, never an empty list.
         */
        @Override
        public void decode(JSONObject jsonObject) {


            if (null != jsonObject) {

                //点击数据上报地址
                JSONArray jOClickUrls = jsonObject.optJSONArray(KEY_CLICK_URL);
                // optString(i) never yields null, so the list holds one string per array element.
                if (null != jOClickUrls && jOClickUrls.length() > 0) {
                    reportDataClickUrls = new ArrayList<>();
                    int len = jOClickUrls.length();
                    for (int i = 0; i < len; i++) {
                        reportDataClickUrls.add(jOClickUrls.optString(i));
                    }
                }

                //广告曝光url
                JSONArray jOShowUrls = jsonObject.optJSONArray(KEY_SHOW_URL);
                if (null != jOShowUrls && jOShowUrls.length() > 0) {
                    reportDataShowUrls = new ArrayList<>();
                    int len = jOShowUrls.length();
                    for (int i = 0; i < len; i++) {
                        reportDataShowUrls.add(jOShowUrls.optString(i));
                    }
                }

                //html广告页面关闭上报地址数组
                JSONArray jOHtmlCloseUrls = jsonObject.optJSONArray(KEY_HTML_CLOSE_URL);
                if (null != jOHtmlCloseUrls && jOHtmlCloseUrls.length() > 0) {
                    reportHtmlClosetUrls = new ArrayList<>();
                    int len = jOHtmlCloseUrls.length();
                    for (int i = 0; i < len; i++) {
                        reportHtmlClosetUrls.add(jOHtmlCloseUrls.optString(i));
                    }
                }

                //视频播放完成上报地址数组
                JSONArray jOVideoEndUrls = jsonObject.optJSONArray(KEY_VIDEO_END_URL);
                if (null != jOVideoEndUrls && jOVideoEndUrls.length() > 0) {
                    reportDataVideoEndUrls = new ArrayList<>();
                    int len = jOVideoEndUrls.length();
                    for (int i = 0; i < len; i++) {
                        reportDataVideoEndUrls.add(jOVideoEndUrls.optString(i));
                    }
                }

            }
        }

        /**
         * Adds each list as an array only when it is non-null and non-empty. An empty list and a
         * null list both produce no key, and decode turns either back into null. The result is
         * never null.
         */
        @Override
        public JSONObject encode(Object params) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();

                if (null != reportDataClickUrls && !reportDataClickUrls.isEmpty()) {
                    JSONArray jsonClickArray = new JSONArray();
                    for (String click : reportDataClickUrls) {
                        jsonClickArray.put(click);
                    }
                    jsonObject.put(KEY_CLICK_URL, jsonClickArray);
                }

                if (null != reportDataShowUrls && !reportDataShowUrls.isEmpty()) {
                    JSONArray jsonShowArray = new JSONArray();
                    for (String show : reportDataShowUrls) {
                        jsonShowArray.put(show);
                    }
                    jsonObject.put(KEY_SHOW_URL, jsonShowArray);
                }

                if (null != reportHtmlClosetUrls && !reportHtmlClosetUrls.isEmpty()) {
                    JSONArray jsonHtmlCloseArray = new JSONArray();
                    for (String close : reportHtmlClosetUrls) {
                        jsonHtmlCloseArray.put(close);
                    }
                    jsonObject.put(KEY_HTML_CLOSE_URL, jsonHtmlCloseArray);
                }

                if (null != reportDataVideoEndUrls && !reportDataVideoEndUrls.isEmpty()) {
                    JSONArray jsonVideoEndArray = new JSONArray();
                    for (String videoend : reportDataVideoEndUrls) {
                        jsonVideoEndArray.put(videoend);
                    }
                    jsonObject.put(KEY_VIDEO_END_URL, jsonVideoEndArray);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeStringList marks a null list so that createStringArrayList returns null for it,
         * while an empty list comes back empty. Across a Parcel the two stay distinct, unlike in
         * the JSON form.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(this.reportDataClickUrls);
            dest.writeStringList(this.reportDataShowUrls);
            dest.writeStringList(this.reportHtmlClosetUrls);
            dest.writeStringList(this.reportDataVideoEndUrls);
        }

        public EventTraking() {
        }

        /**
         * Reads the lists in writeToParcel's order.
         */
        protected EventTraking(Parcel in) {
            this.reportDataClickUrls = in.createStringArrayList();
            this.reportDataShowUrls = in.createStringArrayList();
            this.reportHtmlClosetUrls = in.createStringArrayList();
            this.reportDataVideoEndUrls = in.createStringArrayList();
        }

        /**
         * AdInfo's Parcel constructor reaches this through readParcelable.
         */
        public static final Parcelable.Creator<EventTraking> CREATOR = new Parcelable.Creator<EventTraking>() {
            @Override
            public EventTraking createFromParcel(Parcel source) {
                return new EventTraking(source);
            }

            @Override
            public EventTraking[] newArray(int size) {
                return new EventTraking[size];
            }
        };
    }

    //广告其他信息（扩展字段）
    public static class ExtraInfo extends BaseModel implements Parcelable {
        private String videoUrl;//视频地址（视频广告）
        private String htmlUrl;//Html地址（Html广告）

        private boolean isShowMuteButton;//是否展示静音按钮（视频广告）
        private boolean isShowCloseButton;//是否展示关闭按钮
        private boolean isShowDownloadButton;//是否展示下载按钮
        private boolean isShowProgressButton;//是否展示进度条按钮

        private List<String> imgUrls;//图文广告列表


        private String originalityTitle;//各类型原素拥有自己的各自标题。
        private String originalityDesc;//各类型原素拥有自己的各自文案

        private String border;//边框字段（上下左右））

        private boolean isCloseButtonDelayShow;//是否关闭按钮延迟显示
        private long closeButtonDelayShowTimes;//关闭按钮延迟显示时间

        private String adSubType;//广告子类型
        private String appName;//应用名称
        private String boutiqueLabelUrl;// 标签图片（左上角图标）
        private String closeButtonUrl;// 关闭按钮图片url

        private long playInterval;//播放间隔
        private int animationEffect;//动画效果
        private boolean isShowSkipButton;//是否显示跳过按钮
        private boolean iShowCountdown;//是否显示倒计时
        private long waitTime;//等待时间（分钟
        private long showTime;//显示时长（分钟
        private String actionText;// 按钮点击文案

        private int score;//分数

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        public boolean isShowMuteButton() {
            return isShowMuteButton;
        }

        public void setShowMuteButton(boolean showMuteButton) {
            isShowMuteButton = showMuteButton;
        }

        public boolean isShowCloseButton() {
            return isShowCloseButton;
        }

        public void setShowCloseButton(boolean showCloseButton) {
            isShowCloseButton = showCloseButton;
        }

        public boolean isShowDownloadButton() {
            return isShowDownloadButton;
        }

        public void setShowDownloadButton(boolean showDownloadButton) {
            isShowDownloadButton = showDownloadButton;
        }

        public boolean isShowProgressButton() {
            return isShowProgressButton;
        }

        public void setShowProgressButton(boolean showProgressButton) {
            isShowProgressButton = showProgressButton;
        }

        public List<String> getImgUrls() {
            return imgUrls;
        }

        public void setImgUrls(List<String> imgUrls) {
            this.imgUrls = imgUrls;
        }

        public String getOriginalityTitle() {
            return originalityTitle;
        }

        public void setOriginalityTitle(String originalityTitle) {
            this.originalityTitle = originalityTitle;
        }

        public String getOriginalityDesc() {
            return originalityDesc;
        }

        public void setOriginalityDesc(String originalityDesc) {
            this.originalityDesc = originalityDesc;
        }

        public String getBorder() {
            return border;
        }

        public void setBorder(String border) {
            this.border = border;
        }

        public boolean isCloseButtonDelayShow() {
            return isCloseButtonDelayShow;
        }


        public void setCloseButtonDelayShow(boolean closeButtonDelayShow) {
            isCloseButtonDelayShow = closeButtonDelayShow;
        }

        public long getCloseButtonDelayShowTimes() {
            return closeButtonDelayShowTimes;
        }

        public void setCloseButtonDelayShowTimes(long closeButtonDelayShowTimes) {
            this.closeButtonDelayShowTimes = closeButtonDelayShowTimes;
        }

        public String getAdSubType() {
            return adSubType;
        }

        public void setAdSubType(String adSubType) {
            this.adSubType = adSubType;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getBoutiqueLabelUrl() {
            return boutiqueLabelUrl;
        }

        public void setBoutiqueLabelUrl(String boutiqueLabelUrl) {
            this.boutiqueLabelUrl = boutiqueLabelUrl;
        }

        public String getCloseButtonUrl() {
            return closeButtonUrl;
        }

        public void setCloseButtonUrl(String closeButtonUrl) {
            this.closeButtonUrl = closeButtonUrl;
        }

        public long getPlayInterval() {
            return playInterval;
        }

        public void setPlayInterval(long playInterval) {
            this.playInterval = playInterval;
        }

        public int getAnimationEffect() {
            return animationEffect;
        }

        public void setAnimationEffect(int animationEffect) {
            this.animationEffect = animationEffect;
        }

        public boolean isShowSkipButton() {
            return isShowSkipButton;
        }

        public void setShowSkipButton(boolean showSkipButton) {
            isShowSkipButton = showSkipButton;
        }

        public boolean iShowCountdown() {
            return iShowCountdown;
        }

        public void setiShowCountdown(boolean iShowCountdown) {
            this.iShowCountdown = iShowCountdown;
        }

        public long getWaitTime() {
            return waitTime;
        }

        public void setWaitTime(long waitTime) {
            this.waitTime = waitTime;
        }

        public long getShowTime() {
            return showTime;
        }

        public void setShowTime(long showTime) {
            this.showTime = showTime;
        }

        public String getActionText() {
            return actionText;
        }

        public void setActionText(String actionText) {
            this.actionText = actionText;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }


        /**
         * Overwrites every scalar field: missing booleans become false, longs and ints 0, and
         * strings "". imgUrls alone follows EventTraking's list rule: it is replaced only by a
         * non-empty array and is otherwise left as it was.
         */
        @Override
        public void decode(JSONObject jsonObject) {
            if (null != jsonObject) {

                videoUrl = jsonObject.optString(KEY_VIDEO_URL);
                htmlUrl = jsonObject.optString(KEY_HTML_URL);

                isShowMuteButton = jsonObject.optBoolean(KEY_MUTE_BTN);
                isShowCloseButton = jsonObject.optBoolean(KEY_CLOSE_BTN);
                isShowDownloadButton = jsonObject.optBoolean(KEY_DOWNLOAD_BTN);
                isShowProgressButton = jsonObject.optBoolean(KEY_PROGRESS_BTN);

                JSONArray jsonArray = jsonObject.optJSONArray(KEY_IMG_URLS);
                if (null != jsonArray && jsonArray.length() > 0) {
                    imgUrls = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        imgUrls.add(jsonArray.optString(i));
                    }
                }

                originalityTitle = jsonObject.optString(KEY_ORIGINALITY_TITILE);
                originalityDesc = jsonObject.optString(KEY_ORIGINALITY_DESC);

                border = jsonObject.optString(KEY_BORDER);

                isCloseButtonDelayShow = jsonObject.optBoolean(KEY_CLOSE_BTN_DELAYSHOW);
                closeButtonDelayShowTimes = jsonObject.optLong(KEY_CLOSE_BTN_DELAYSHOWTIMES);

                adSubType = jsonObject.optString(KEY_AD_SUB_TYPE);
                appName = jsonObject.optString(KEY_APP_NAME);

                boutiqueLabelUrl = jsonObject.optString(KEY_LABEL_URL);
                closeButtonUrl = jsonObject.optString(KEY_CLOSE_URL);

                playInterval = jsonObject.optLong(KEY_PLAY_INTERVAL);
                animationEffect = jsonObject.optInt(KEY_ANIMATION_EFFECT);
                isShowSkipButton = jsonObject.optBoolean(KEY_SKIP_BUTTON);
                // Key and field share the spelling iShowCountdown; a JSON key spelled any other
                // way is not matched and reads as false.
                iShowCountdown = jsonObject.optBoolean(KEY_SHOW_COUNTDOWN);

                waitTime = jsonObject.optLong(KEY_WAIT_TIME);
                showTime = jsonObject.optLong(KEY_SHOW_TIME);
                actionText = jsonObject.optString(KEY_ACTION_TEXT);

                score = jsonObject.optInt(KEY_SCORE);

            }
        }

        /**
         * Writes every scalar under the key decode reads, and adds imgUrls only when it is
         * non-empty. Booleans go out as JSON true or false and longs as numbers, so
         * decode(encode(x)) restores them. Null strings are dropped by put and return as "". The
         * result is never null.
         */
        @Override
        public JSONObject encode(Object params) {

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject();

                jsonObject.put(KEY_VIDEO_URL, videoUrl);
                jsonObject.put(KEY_HTML_URL, htmlUrl);

                jsonObject.put(KEY_MUTE_BTN, isShowMuteButton);
                jsonObject.put(KEY_CLOSE_BTN, isShowCloseButton);
                jsonObject.put(KEY_DOWNLOAD_BTN, isShowDownloadButton);
                jsonObject.put(KEY_PROGRESS_BTN, isShowProgressButton);

                if (null != imgUrls && !imgUrls.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (String imgUrl : imgUrls) {
                        jsonArray.put(imgUrl);
                    }
                    jsonObject.put(KEY_IMG_URLS, jsonArray);
                }

                jsonObject.put(KEY_ORIGINALITY_TITILE, originalityTitle);
                jsonObject.put(KEY_ORIGINALITY_DESC, originalityDesc);

                jsonObject.put(KEY_BORDER, border);

                jsonObject.put(KEY_CLOSE_BTN_DELAYSHOW, isCloseButtonDelayShow);
                jsonObject.put(KEY_CLOSE_BTN_DELAYSHOWTIMES, closeButtonDelayShowTimes);

                jsonObject.put(KEY_AD_SUB_TYPE, adSubType);
                jsonObject.put(KEY_APP_NAME, appName);
                jsonObject.put(KEY_LABEL_URL, boutiqueLabelUrl);
                jsonObject.put(KEY_CLOSE_URL, closeButtonUrl);

                jsonObject.put(KEY_PLAY_INTERVAL, playInterval);
                jsonObject.put(KEY_ANIMATION_EFFECT, animationEffect);
                jsonObject.put(KEY_SKIP_BUTTON, isShowSkipButton);
                jsonObject.put(KEY_SHOW_COUNTDOWN, iShowCountdown);

                jsonObject.put(KEY_WAIT_TIME, waitTime);
                jsonObject.put(KEY_SHOW_TIME, showTime);
                jsonObject.put(KEY_ACTION_TEXT, actionText);

                jsonObject.put(KEY_SCORE, score);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Each boolean is written as one byte, 1 or 0, and the constructor treats any non-zero
         * byte as true. Strings, bytes, longs, ints and a string list are interleaved, so reading
         * the wrong type at any position misaligns everything after it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.videoUrl);
            dest.writeString(this.htmlUrl);
            dest.writeByte(this.isShowMuteButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowCloseButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowDownloadButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isShowProgressButton ? (byte) 1 : (byte) 0);
            dest.writeStringList(this.imgUrls);
            dest.writeString(this.originalityTitle);
            dest.writeString(this.originalityDesc);
            dest.writeString(this.border);
            dest.writeByte(this.isCloseButtonDelayShow ? (byte) 1 : (byte) 0);
            dest.writeLong(this.closeButtonDelayShowTimes);
            dest.writeString(this.adSubType);
            dest.writeString(this.appName);
            dest.writeString(this.boutiqueLabelUrl);
            dest.writeString(this.closeButtonUrl);
            dest.writeLong(this.playInterval);
            dest.writeInt(this.animationEffect);
            dest.writeByte(this.isShowSkipButton ? (byte) 1 : (byte) 0);
            dest.writeByte(this.iShowCountdown ? (byte) 1 : (byte) 0);
            dest.writeLong(this.waitTime);
            dest.writeLong(this.showTime);
            dest.writeString(this.actionText);
            dest.writeInt(this.score);
        }

        public ExtraInfo() {
        }

        /**
         * Same order and types as writeToParcel above.
         */
        protected ExtraInfo(Parcel in) {
            this.videoUrl = in.readString();
            this.htmlUrl = in.readString();
            this.isShowMuteButton = in.readByte() != 0;
            this.isShowCloseButton = in.readByte() != 0;
            this.isShowDownloadButton = in.readByte() != 0;
            this.isShowProgressButton = in.readByte() != 0;
            this.imgUrls = in.createStringArrayList();
            this.originalityTitle = in.readString();
            this.originalityDesc = in.readString();
            this.border = in.readString();
            this.isCloseButtonDelayShow = in.readByte() != 0;
            this.closeButtonDelayShowTimes = in.readLong();
            this.adSubType = in.readString();
            this.appName = in.readString();
            this.boutiqueLabelUrl = in.readString();
            this.closeButtonUrl = in.readString();
            this.playInterval = in.readLong();
            this.animationEffect = in.readInt();
            this.isShowSkipButton = in.readByte() != 0;
            this.iShowCountdown = in.readByte() != 0;
            this.waitTime = in.readLong();
            this.showTime = in.readLong();
            this.actionText = in.readString();
            this.score = in.readInt();
        }

        public static final Creator<ExtraInfo> CREATOR = new Creator<ExtraInfo>() {
            @Override
            public ExtraInfo createFromParcel(Parcel source) {
                return new ExtraInfo(source);
            }

            @Override
            public ExtraInfo[] newArray(int size) {
                return new ExtraInfo[size];
            }
        };
    }


    /**
     * RTB广告的基本信息：
     * 1.广告事件追踪
     * 2.广告其他信息
     */
    public static class AdInfo extends BaseModel implements Parcelable {
        //广告的基本信息
        private BasicInfo basicInfo;
        //广告事件追踪
        private EventTraking eventTraking;
        //广告其他信息（扩展字段）
        private ExtraInfo extraInfo;
        /**
         * Per-entry copies of AdData's response-level fields. AdData.decode sets them, and they are
         * carried through the Parcel.
         */
        private String pDspId;
        private String pBidId;
        private String pOutBidId;
        private int pAdType;//广告类型
        private String pBlockId;//请求blockId
        private int pUsedTime;//刷出总花费时间(从引擎请求到解析完毕)

        /**
         * Null on a new AdInfo(). After decode of a non-null object it is non-null even when the
         * basicInfo key is absent, because decode always creates the part. The same holds for the
         * other two parts.
         */
        public BasicInfo getBasicInfo() {
            return basicInfo;
        }

        public void setBasicInfo(BasicInfo basicInfo) {
            this.basicInfo = basicInfo;
        }

        public EventTraking getEventTraking() {
            return eventTraking;
        }

        public void setEventTraking(EventTraking eventTraking) {
            this.eventTraking = eventTraking;
        }

        public ExtraInfo getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(ExtraInfo extraInfo) {
            this.extraInfo = extraInfo;
        }

        /**
         * Set by AdData.decode or by this class's setter. The p-fields are not part of AdInfo's
         * JSON and travel only through the Parcel.
         */
        public String getpDspId() {
            return pDspId;
        }

        public void setpDspId(String pDspId) {
            this.pDspId = pDspId;
        }

        public String getpBidId() {
            return pBidId;
        }

        public void setpBidId(String pBidId) {
            this.pBidId = pBidId;
        }

        public String getpOutBidId() {
            return pOutBidId;
        }

        public void setpOutBidId(String pOutBidId) {
            this.pOutBidId = pOutBidId;
        }

        public int getpAdType() {
            return pAdType;
        }

        public void setpAdType(int pAdType) {
            this.pAdType = pAdType;
        }

        public String getpBlockId() {
            return pBlockId;
        }

        public void setpBlockId(String pBlockId) {
            this.pBlockId = pBlockId;
        }

        public int getpUsedTime() {
            return pUsedTime;
        }

        public void setpUsedTime(int pUsedTime) {
            this.pUsedTime = pUsedTime;
        }

        /**
         * A missing sub-object is passed on as null, so that part keeps its constructor defaults:
         * null strings and lists, 0 and false. A null jsonObject leaves all three parts as they
         * were. The p-fields are not touched here; AdData.decode sets them after this returns.
         */
        @Override
        public void decode(JSONObject jsonObject) {

            if (null != jsonObject) {
                basicInfo = new BasicInfo();
                basicInfo.decode(jsonObject.optJSONObject(KEY_BASIC_INFO));

                eventTraking = new EventTraking();
                eventTraking.decode(jsonObject.optJSONObject(KEY_EVENT_TRAKING));

                extraInfo = new ExtraInfo();
                // The key is a literal here and in encode, so the two must change together.
                extraInfo.decode(jsonObject.optJSONObject("extraInfo"));
            }

        }

        /**
         * Nests the three parts under their keys; the p-fields are not written. The parts are used
         * without null checks. For an entry that was never decoded, or was decoded from null, the
         * first null part throws a NullPointerException, which the catch absorbs. The object then
         * holds only the keys put before that point: none when basicInfo is null.
         */
        @Override
        public JSONObject encode(Object params) {

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject();

                jsonObject.put(KEY_BASIC_INFO, basicInfo.encode(null));
                jsonObject.put(KEY_EVENT_TRAKING, eventTraking.encode(null));
                jsonObject.put("extraInfo", extraInfo.encode(null));


            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeParcelable records each part's class name before its data, and writes a null part
         * as a marker that readParcelable returns as null. The parts ignore the flag passed on.
         * The p-fields follow in the order the constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.basicInfo, PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeParcelable(this.eventTraking, PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeParcelable(this.extraInfo, PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeString(this.pDspId);
            dest.writeString(this.pBidId);
            dest.writeString(this.pOutBidId);
            dest.writeInt(this.pAdType);
            dest.writeString(this.pBlockId);
            dest.writeInt(this.pUsedTime);
        }

        public AdInfo() {
        }

        /**
         * Each part is read with its own class's loader, so the Parcel can resolve the class name
         * written for it and reach that class's CREATOR.
         */
        protected AdInfo(Parcel in) {
            this.basicInfo = in.readParcelable(BasicInfo.class.getClassLoader());
            this.eventTraking = in.readParcelable(EventTraking.class.getClassLoader());
            this.extraInfo = in.readParcelable(ExtraInfo.class.getClassLoader());
            this.pDspId = in.readString();
            this.pBidId = in.readString();
            this.pOutBidId = in.readString();
            this.pAdType = in.readInt();
            this.pBlockId = in.readString();
            this.pUsedTime = in.readInt();
        }

        /**
         * AdData's Parcel constructor reaches this through the class name each entry was written
         * with.
         */
        public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
            @Override
            public AdInfo createFromParcel(Parcel source) {
                return new AdInfo(source);
            }

            @Override
            public AdInfo[] newArray(int size) {
                return new AdInfo[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order differs from the field declarations but matches the Parcel constructor: adType,
     * bidId, dspId, outBidId, blockId, usedTime, then the list. Unlike in the JSON form, blockId
     * and usedTime survive here. writeList writes a null list as a marker and writes each AdInfo
     * through writeValue, which tags it as a Parcelable with its class name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.adType);
        dest.writeString(this.bidId);
        dest.writeString(this.dspId);
        dest.writeString(this.outBidId);
        dest.writeString(this.blockId);
        dest.writeInt(this.usedTime);
        dest.writeList(this.adInfos);
    }

    /**
     * Leaves the ids, blockId and the list null, and adType and usedTime 0.
     */
    public AdData() {
    }
    /**
     * usedTime is not a parameter, so it stays 0.
     */
    public AdData(int adType, String bidId, String dspId, String outBidId, String blockId, List<AdInfo> adInfos) {
        // The list is stored as passed, and its entries are not stamped with these values; only
        // decode does that.
        this.adType = adType;
        this.bidId = bidId;
        this.dspId = dspId;
        this.outBidId = outBidId;
        this.blockId = blockId;
        this.adInfos = adInfos;
    }

    /**
     * Reads mirror writeToParcel one for one.
     */
    protected AdData(Parcel in) {
        this.adType = in.readInt();
        this.bidId = in.readString();
        this.dspId = in.readString();
        this.outBidId = in.readString();
        this.blockId = in.readString();
        this.usedTime = in.readInt();
        // readArrayList returns a raw ArrayList, which is assigned unchecked to List<AdInfo>, and
        // it returns null for a list written as null. The AdInfo loader lets it resolve each
        // entry's class.
        this.adInfos = in.readArrayList(AdInfo.class.getClassLoader());
    }

    /**
     * Rebuilds an AdData from a Parcel; its entries come back through AdInfo.CREATOR.
     */
    public static final Parcelable.Creator<AdData> CREATOR = new Parcelable.Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel source) {
            return new AdData(source);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
