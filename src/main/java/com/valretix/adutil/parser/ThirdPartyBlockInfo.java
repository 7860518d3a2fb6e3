/*
 * Describes one ad block and the third-party placements set for it, read from and written to JSON.
 * decode reads the block id and name, then builds a BlockConfig for each entry of "generalConfigs"
 * and a PriorBlockConfig for each entry of "prioritConfig". encode writes the same keys back.
 * PriorBlockConfig reuses BlockConfig's private key constants, which Java allows between nested
 * classes of one outer class. The lists stay null when the source array is missing or empty, so
 * callers of getConfigs and getPrioritConfig must handle null.
 */
package com.valretix.adutil.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:各平台的广告位信息
 */
public class ThirdPartyBlockInfo extends BaseModel {

    // =========================== TAG ===========================
    public static final String TAG = "ValretixAds_AppBlockConfig";
    // =========================== TAG ===========================

    // =========================== JSON KEY ===========================
    /**
     * 第三方广告位ID列表
     */
    public static final String KEY_THIRD_BLOCK_LIST = "thirdBlockList";

    /**
     * 广告位ID
     */
    private static final String KEY_BLOCK_ID = "blockId";

    /**
     * 广告位Name
     */
    private static final String KEY_BLOCK_ID_NAME = "blockIdName";
    // =========================== JSON KEY ===========================

    /**
     * 对应的MobgiId
     */
    private String blockId;

    /**
     * 类型名称
     */
    private String blockIdName;


    /**
     * 常规广告位配置
     */
    private List<BlockConfig> generalConfigs;

    /**
     * 优先广告位配置
     */
    private List<PriorBlockConfig> prioritConfig;

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockIdName() {
        return blockIdName;
    }

    public void setBlockIdName(String blockIdName) {
        this.blockIdName = blockIdName;
    }


    /**
     * Returns the stored list itself, not a copy, or null when decode found no general entries.
     */
    public List<BlockConfig> getConfigs() {
        return generalConfigs;
    }

    public void setConfigs(List<BlockConfig> generalConfigs) {
        this.generalConfigs = generalConfigs;
    }

    /**
     * Returns the stored list itself, or null when decode found no priority entries.
     */
    public List<PriorBlockConfig> getPrioritConfig() {
        return prioritConfig;
    }

    public void setPrioritConfig(List<PriorBlockConfig> prioritConfig) {
        this.prioritConfig = prioritConfig;
    }

    @Override
    public void decode(JSONObject jObj) {
        // A null object leaves every field as it was; missing string keys come back from optString
        // as an empty string, not null.
        if (null != jObj) {

            blockId = jObj.optString(KEY_BLOCK_ID);

            blockIdName = jObj.optString(KEY_BLOCK_ID_NAME);

            // The key constant is private to BlockConfig but still reachable here, since both
            // classes sit in one outer class.
            JSONArray jArray = jObj.optJSONArray(BlockConfig.KEY_CONFIGS);
            // A missing or empty array keeps the previous list, which is null for a new object,
            // instead of setting an empty list.
            if (null != jArray && jArray.length() > 0) {
                List<BlockConfig> generalConfigs = new ArrayList<>();
                int len = jArray.length();
                for (int i = 0; i < len; i++) {
                    // optJSONObject gives null for an entry that is not an object;
                    // BlockConfig.decode then skips it, so a default entry with rate 0.0 is still
                    // added and the list length equals the array length.
                    JSONObject obj = jArray.optJSONObject(i);
                    BlockConfig blockConfig = new BlockConfig();
                    blockConfig.decode(obj);
                    generalConfigs.add(blockConfig);
                }
                this.generalConfigs = generalConfigs;
            }

            JSONArray prioritConfigs = jObj.optJSONArray(PriorBlockConfig.KEY_PRIORIT_CONFIGS);
            if (null != prioritConfigs && prioritConfigs.length() > 0) {
                List<PriorBlockConfig> prioritConfig = new ArrayList<>();
                int length = prioritConfigs.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = prioritConfigs.optJSONObject(i);
                    PriorBlockConfig priorBlockConfig = new PriorBlockConfig();
                    // As with general entries, a non-object entry still adds a PriorBlockConfig,
                    // and it keeps index Integer.MAX_VALUE because decode skipped it.
                    priorBlockConfig.decode(obj);
                    prioritConfig.add(priorBlockConfig);
                }
                this.prioritConfig = prioritConfig;
            }

        }
    }

    @Override
    public JSONObject encode(Object object) {
        JSONObject jObj = new JSONObject();
        try {
            // org.json removes a key when put is given a null value, so a null blockId or name is
            // left out of the output.
            jObj.put(KEY_BLOCK_ID, blockId);
            jObj.put(KEY_BLOCK_ID_NAME, blockIdName);

            // Lists are written only when non-empty, matching decode, which ignores empty arrays.
            if (null != generalConfigs && !generalConfigs.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (BlockConfig blockConfig : generalConfigs) {
                    jsonArray.put(blockConfig.encode(null));
                }
                jObj.put(BlockConfig.KEY_CONFIGS, jsonArray);
            }

            // Each priority entry is encoded with its own encode, including its index.
            if (null != prioritConfig && !prioritConfig.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (PriorBlockConfig priorBlockConfig : prioritConfig) {
                    jsonArray.put(priorBlockConfig.encode(null));
                }
                jObj.put(PriorBlockConfig.KEY_PRIORIT_CONFIGS, jsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @Override
    public String toString() {
        // The label reads "AppBlockConfig" and the priority list is not printed.
        final StringBuilder sb = new StringBuilder("AppBlockConfig{");
        sb.append("id='").append(blockId).append('\'');
        sb.append(", name='").append(blockIdName).append('\'');
        sb.append(", generalConfigs=").append(generalConfigs);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 广告位详细配置
     */
    public static class BlockConfig extends BaseModel {

        // =========================== JSON KEY ===========================

        /**
         * 常规配置列表的key
         */
        private static final String KEY_CONFIGS = "generalConfigs";

        /**
         * 第三方广告位ID
         */
        private static final String KEY_BLOCK_ID = "thirdPartyBlockId";

        /**
         * 第三方名称
         */
        private static final String KEY_THIRD_PARTY_NAME = "thirdPartyName";

        /**
         * 与第三方平台通信的额外信息
         */
        private static final String KEY_EXTRA_INFOS = "extraInfos";

        /**
         * 流量占比
         */
        private static final String KEY_RATE = "rate";

        /**
         * 广告优先级
         */
        private static final String KEY_SHOW_NUMBER = "showNumber";
        // =========================== JSON KEY ===========================

        /**
         * 第三方广告位ID
         */
        private String thirdPartyBlockId;

        /**
         * 第三方名称
         */
        private String thirdPartyName;

        /**
         * 流量占比
         */
        private double rate;

        /**
         * 广告优先级
         */
        private int showNumber;

        /**
         * 与第三方平台通信的额外信息
         */
        private JSONArray extraInfos;

        /**
         * Getter and setter names use "ThirdBlockId" while the field and JSON key use
         * "thirdPartyBlockId".
         */
        public String getThirdBlockId() {
            return thirdPartyBlockId;
        }

        public void setThirdBlockId(String thirdBlockId) {
            this.thirdPartyBlockId = thirdBlockId;
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        public void setThirdPartyName(String thirdPartyName) {
            this.thirdPartyName = thirdPartyName;
        }

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public int getShowNumber() {
            return showNumber;
        }

        public void setShowNumber(int showNumber) {
            this.showNumber = showNumber;
        }

        /**
         * Returns the stored array itself, so changes made by a caller show up in a later encode.
         */
        public JSONArray getExtraInfos() {
            return extraInfos;
        }

        public void setExtraInfos(JSONArray extraInfos) {
            this.extraInfos = extraInfos;
        }

        @Override
        public void decode(JSONObject jObj) {
            if (null != jObj) {

                // A missing key gives an empty string through optString.
                thirdPartyBlockId = jObj.optString(KEY_BLOCK_ID);

                thirdPartyName = jObj.optString(KEY_THIRD_PARTY_NAME);

                // rate is read as text and then parsed, so both 0.5 and "0.5" in JSON give 0.5. A
                // missing key gives "" and a non-numeric value throws NumberFormatException; both
                // are caught and printed, and rate keeps its previous value, 0.0 for a new object.
                try {
                    // 流量占比
                    rate = Double.valueOf(jObj.optString(KEY_RATE));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // 广告优先级
                showNumber = jObj.optInt(KEY_SHOW_NUMBER);

                // 平台额外需要的参数
                extraInfos = jObj.optJSONArray(KEY_EXTRA_INFOS);
            }
        }

        @Override
        public JSONObject encode(Object object) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();

                jObj.put(KEY_BLOCK_ID, thirdPartyBlockId);

                jObj.put(KEY_THIRD_PARTY_NAME, thirdPartyName);

                // Written as a JSON number, which decode accepts because optString turns it back
                // into text.
                jObj.put(KEY_RATE, rate);

                jObj.put(KEY_SHOW_NUMBER, showNumber);

                // A null extraInfos removes the key, so the output has no "extraInfos" entry.
                jObj.put(KEY_EXTRA_INFOS, extraInfos);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj;
        }

        @Override
        public String toString() {
            // The label reads "AppBlockConfig" and showNumber is not printed.
            final StringBuilder sb = new StringBuilder("AppBlockConfig{");
            sb.append("blockId='").append(thirdPartyBlockId).append('\'');
            sb.append(", name='").append(thirdPartyName).append('\'');
            sb.append(", rate=").append(rate);
            sb.append(", extraInfos=").append(extraInfos);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * 优先广告位详细配置
     */
    public static class PriorBlockConfig extends BaseModel {

        // =========================== JSON KEY ===========================

        /**
         * 优先配置列表的key
         */
        private static final String KEY_PRIORIT_CONFIGS = "prioritConfig";

        /**
         * 第三方广告位ID
         */
        private String thirdPartyBlockId;

        /**
         * 第三方广告位Name
         */
        private String thirdPartyName;

        /**
         * 优先广告位序号
         */
        private int index = Integer.MAX_VALUE;

        /**
         * 第几次使用该第三方
         */
        private int showNumber;

        /**
         * 与第三方平台通信的额外信息
         */
        private JSONArray extraInfos;

        public String getThirdPartyBlockId() {
            return thirdPartyBlockId;
        }

        public void setThirdPartyBlockId(String thirdPartyBlockId) {
            this.thirdPartyBlockId = thirdPartyBlockId;
        }

        public String getThirdPartyName() {
            return thirdPartyName;
        }

        public void setThirdPartyName(String thirdPartyName) {
            this.thirdPartyName = thirdPartyName;
        }

        /**
         * Starts at Integer.MAX_VALUE and keeps it until decode runs on an object; once decode
         * runs, a missing "index" key gives 0.
         */
        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getShowNumber() {
            return showNumber;
        }

        public void setShowNumber(int showNumber) {
            this.showNumber = showNumber;
        }

        public JSONArray getExtraInfos() {
            return extraInfos;
        }

        public void setExtraInfos(JSONArray extraInfos) {
            this.extraInfos = extraInfos;
        }

        /**
         * Priority entries use the same JSON field names as general entries but add "index" and
         * have no rate.
         */
        @Override
        public void decode(JSONObject jObj) {
            if (null != jObj) {

                thirdPartyBlockId = jObj.optString(BlockConfig.KEY_BLOCK_ID);

                thirdPartyName = jObj.optString(BlockConfig.KEY_THIRD_PARTY_NAME);

                // optInt returns 0 when "index" is missing or not numeric, replacing the
                // Integer.MAX_VALUE default.
                index = jObj.optInt("index");

                // 第几次使用该第三方
                showNumber = jObj.optInt(BlockConfig.KEY_SHOW_NUMBER);

                // 平台额外需要的参数
                extraInfos = jObj.optJSONArray(BlockConfig.KEY_EXTRA_INFOS);
            }
        }

        @Override
        public JSONObject encode(Object object) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject();

                jObj.put(BlockConfig.KEY_BLOCK_ID, thirdPartyBlockId);

                jObj.put(BlockConfig.KEY_THIRD_PARTY_NAME, thirdPartyName);

                // index is always written, even when it still holds Integer.MAX_VALUE.
                jObj.put("index", index);

                jObj.put(BlockConfig.KEY_SHOW_NUMBER, showNumber);

                // A null extraInfos removes the key here too, as in BlockConfig.encode.
                jObj.put(BlockConfig.KEY_EXTRA_INFOS, extraInfos);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj;
        }
    }
}
