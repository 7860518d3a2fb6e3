package com.valretix.ads.checker.view;

import com.valretix.ads.checker.bean.CacheBean;
import com.valretix.ads.checker.bean.ConfigErrorBean;
import com.valretix.ads.checker.bean.LogBean;

/**
 * Receiver of CheckerWindow's reports. The calls may come from any thread.
 */
public interface IValretixInfoView {
    void receiveCacheStatus(CacheBean cacheBean);

    void receiveConfigError(ConfigErrorBean configErrorBean);

    void receiveConfigId(String cid);

    void receiveLog(LogBean logBean);
}
