/*
 * Splash-ad version of the config processor that keeps only the ad data and the server info; its
 * global, block and third-party setters discard their input and the matching getters always return
 * null.
 */
package com.valretix.core.config;

import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AppBlockInfo;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ServerInfo;
import com.valretix.adutil.parser.ThirdPartyAppInfo;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;
import java.util.Map;

public class SplashConfigManager extends ConfigProcessor {
    /**
     * A public field, so it can also be assigned directly without the null check in setAdData.
     */
    public AdData adData;
    private ServerInfo mServerInfo;
    private static final String TAG = "ValretixAds_SplashConfigManager";

    @Override
    public void setAdData(AdData adData) {
        // A null argument keeps the previous ad data.
        if (null == adData) {
            return;
        }
        this.adData = adData;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    /**
     * The input is ignored; getGlobalConfig returns null no matter what is passed here.
     */
    @Override
    public void setGlobalConfig(GlobalConfig globalConfig) {

    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return null;
    }

    @Override
    public void setAppBlockInfos(List<AppBlockInfo> blocks) {

    }

    @Override
    public Map<String, AppBlockInfo> getAppBlockInfo() {
        return null;
    }

    @Override
    public void setThirdPartyAppInfos(List<ThirdPartyAppInfo> apps) {

    }

    @Override
    public Map<String, ThirdPartyAppInfo> getThirdPartyAppInfo() {
        return null;
    }

    @Override
    public void setThirdPartyBlockInfos(List<ThirdPartyBlockInfo> blocks) {

    }

    @Override
    public Map<String, ThirdPartyBlockInfo> getThirdPartyBlockInfos() {
        return null;
    }

    @Override
    public void setServerInfo(ServerInfo server) {
        // The first non-null server info is kept and later ones are ignored.
        if (null != server && null == mServerInfo) {
            mServerInfo = server;
        }
    }

    @Override
    public ServerInfo getServerInfo() {
        return mServerInfo;
    }
}
