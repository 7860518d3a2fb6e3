package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;
import java.util.Map;

/**
 * Holder of the config of one ad type, as kept by AdConfigManager: the own exchange's ad data and
 * the parts of the mediation config. The setters receive the parsed lists, the getters hand them
 * back keyed by block id or platform name.
 */
public abstract class ConfigProcessor {

    public abstract void setAdData(AdData adData);

    public abstract AdData getAdData();

    public abstract void setGlobalConfig(GlobalConfig globalConfig);

    public abstract GlobalConfig getGlobalConfig();

    public abstract void setAppBlockInfos(List<AppBlockInfo> appBlockInfos);

    /**
     * @return the block infos keyed by our block id
     */
    public abstract Map<String, AppBlockInfo> getAppBlockInfo();

    public abstract void setThirdPartyAppInfos(List<ThirdPartyAppInfo> thirdPartyAppInfos);

    /**
     * @return the platform app infos keyed by third-party name
     */
    public abstract Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo();

    public abstract void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> thirdPartyBlockInfos);

    /**
     * @return the third-party block lists keyed by our block id
     */
    public abstract Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos();

    public abstract void setServerInfo(ServerInfo serverInfo);

    public abstract ServerInfo getServerInfo();
}
