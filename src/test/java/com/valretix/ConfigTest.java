package com.valretix;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.valretix.adutil.network.HttpHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.GlobalConfig;
import com.valretix.adutil.parser.ThirdPartyBlockInfo;
import com.valretix.common.utils.PrefUtil;
import com.valretix.core.RequestCallback;
import com.valretix.core.bean.AggregationConfigBean;
import com.valretix.core.cache.CacheManager;
import com.valretix.core.config.AdConfigManager;
import com.valretix.core.config.ConfigManager;
import com.valretix.core.config.ConfigProcessor;
import com.valretix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Fetch, parse and cache the ad config (mediation adx/v2/intergration, own exchange adx/v2/dsp). */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final String DATA = "src/test/resources/data/config.json";

    private StandInServer server;

    /** The SDK keeps its configs and caches in singletons that outlive a test: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        setField(AdConfigManager.class, null, "sInstance", null);
        setField(CacheManager.class, null, "INSTANCE", null);
        setField(PrefUtil.class, null, "sInstance", null);
        setField(ConfigManager.class, ConfigManager.get(), "mCachedConfigs", new SparseArray<>());
        setField(ConfigManager.class, ConfigManager.get(), "mAdTypeConfigStatusSet", new SparseIntArray());
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @After
    public void tearDown() {
        ValretixAds.onAppExit();
        if (server != null) {
            server.stop();
        }
    }

    /** Records what a config load hands back. */
    private static class Result implements RequestCallback {
        final List<Object> configs = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();

        @Override
        public synchronized void onComplete(Object... data) {
            configs.add(data.length > 0 ? data[0] : null);
        }

        @Override
        public synchronized void onError(int code, String msg) {
            errors.add(code);
        }

        synchronized boolean done() {
            return configs.size() + errors.size() > 0;
        }
    }

    private void start(String data, String appKey) throws Exception {
        server = TestSupport.startServer(data);
        TestSupport.grantPermissions();
        final Object[] outcome = new Object[1];
        ValretixAds.init(RuntimeEnvironment.getApplication(), appKey, new ValretixAds.InitCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "ready";
            }

            @Override
            public void onError(Throwable throwable) {
                outcome[0] = throwable;
            }
        });
        TestSupport.waitFor("init", 10000, () -> outcome[0] != null);
        assertEquals("ready", outcome[0]);
    }

    /** The mediation config of one ad type, as the strategies sync it. */
    private static Result syncMediation(int adType) throws Exception {
        Result result = new Result();
        AdConfigManager.getInstance().syncAggregationConfig(adType, "Valretix", result);
        TestSupport.waitFor("mediation config " + adType, 10000, result::done);
        return result;
    }

    /** The own exchange's ad of one ad type, as the adx SDKs sync it, waiting for the listener. */
    private static void syncDsp(int adType, String blockId) throws Exception {
        final boolean[] finished = new boolean[1];
        AdConfigManager.getInstance().syncConfig(1, adType, "demo-dsp-key", blockId, null, id -> finished[0] = true);
        TestSupport.waitFor("dsp config " + adType, 10000, () -> finished[0]);
    }

    private static Result loadSplash() throws Exception {
        Result result = new Result();
        ConfigManager.get().loadSplashAdConfig("SPL1", result);
        TestSupport.waitFor("splash config", 10000, result::done);
        return result;
    }

    private static ConfigProcessor processor(int adType) {
        return AdConfigManager.getInstance().getConfigProcessor(adType, "");
    }

    @Test
    public void configOfEachAdTypeComesBackParsedAndCached() throws Exception {
        start(StandInServer.DEFAULT_DATA, TestSupport.APP_KEY);
        String[] blocks = {null, "VID1", "INT1", null, "SPL1", "NAT1"};
        for (int adType : new int[]{1, 2, 5}) {
            Result result = syncMediation(adType);
            assertEquals(1, result.configs.size());
            ConfigProcessor processor = processor(adType);
            String block = blocks[adType];
            assertEquals("0", processor.getAppBlockInfo().get(block).getShowLimit());
            assertEquals(1.0, processor.getAppBlockInfo().get(block).getRate(), 0);
            assertEquals("demo-dsp-key", processor.getThirdPartyAppInfo().get("Valretix").getThirdPartyAppkey());
            ThirdPartyBlockInfo.BlockConfig platform = processor.getThirdPartyBlockInfos().get(block).getConfigs().get(0);
            assertEquals("Valretix", platform.getThirdPartyName());
            assertEquals("DSP_" + block, platform.getThirdBlockId());
            assertEquals(1800000, processor.getGlobalConfig().getLifeCycle());
            assertFalse(processor.getGlobalConfig().isTimeout());
            assertEquals("cfg-1", processor.getServerInfo().getConfigId());
            TestSupport.waitFor("config request event 01", 10000, () -> TestSupport.reportCount(server, "01", adType) == 1);
        }
        assertTrue(PrefUtil.getString(HttpHelper.INTERSTITIAL_DATA).contains("DSP_INT1"));

        for (int adType : new int[]{1, 2, 4, 5}) {
            syncDsp(adType, adType == 4 || adType == 5 ? "DSP_" + blocks[adType] : null);
            AdData.AdInfo ad = processor(adType).getAdData().getAdInfos().get(0);
            assertTrue(ad.getBasicInfo().getAdId().startsWith("ad-"));
            assertTrue(ad.getExtraInfo().getImgUrls().get(0).startsWith(server.url() + "files/"));
            assertEquals(1, ad.getEventTraking().getReportDataShowUrls().size());
        }
        assertTrue(PrefUtil.getString(HttpHelper.DSP_NATIVE_DATA + "DSP_NAT1").contains("ad-native"));

        AggregationConfigBean.RealConfig splash = (AggregationConfigBean.RealConfig) loadSplash().configs.get(0);
        assertEquals("SPL1", splash.appBlockIdList.get(0).ourBlockId);
        assertEquals("DSP_SPL1", splash.thirdBlockList.get(0).generalConfigs.get(0).thirdPartyBlockId);
        assertEquals("Valretix", splash.thirdPartyAppInfo.get(0).thirdPartyName);
        assertEquals("cfg-1", splash.serverInfo.configId);
        assertEquals(1800000, splash.globalConfig.lifeCycle);
    }

    @Test
    public void errorRetIsReportedAndDropsTheCachedConfig() throws Exception {
        start(DATA, "unknown-app-key");
        // A config cached earlier is deleted when the server says the app is closed (3002).
        String data = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
        PrefUtil.putString(HttpHelper.INTERSTITIAL_DATA, new JSONObject(data).getJSONObject("apps")
                .getJSONObject(TestSupport.APP_KEY).getJSONObject("intergration").getJSONObject("2").toString());
        Result mediation = syncMediation(2);
        assertEquals(List.of(-1), mediation.errors);
        assertEquals("", PrefUtil.getString(HttpHelper.INTERSTITIAL_DATA));
        assertNull(processor(2).getGlobalConfig());

        // The splash path reports 3002 as 5005 and asks the server no more for the rest of the process.
        assertEquals(List.of(5005), loadSplash().errors);
        int requests = server.bodies("/adx/v2/intergration").size();
        assertEquals(List.of(5005), loadSplash().errors);
        assertEquals(requests, server.bodies("/adx/v2/intergration").size());
    }

    @Test
    public void cachedConfigIsUsedWhenTheServerFails() throws Exception {
        start(StandInServer.DEFAULT_DATA, TestSupport.APP_KEY);
        server.stop();
        assertEquals(List.of(300101), loadSplash().errors);
        assertEquals(List.of(-1), syncMediation(2).errors);

        server = TestSupport.startServer(StandInServer.DEFAULT_DATA);
        assertEquals(1, syncMediation(2).configs.size());
        syncDsp(2, null);
        Object splash = loadSplash().configs.get(0);
        server.stop();

        // The mediation and own-exchange configs are read back from prefs, the splash config from its disk cache.
        AdData online = processor(2).getAdData();
        assertEquals(1, syncMediation(2).configs.size());
        syncDsp(2, null);
        assertNotSame(online, processor(2).getAdData());
        assertEquals("ad-interstitial", processor(2).getAdData().getAdInfos().get(0).getBasicInfo().getAdId());
        setField(ConfigManager.class, ConfigManager.get(), "mCachedConfigs", new SparseArray<>());
        Result cached = loadSplash();
        TestSupport.settle(500);
        assertEquals(1, cached.configs.size());
        assertNotSame(splash, cached.configs.get(0));
        assertEquals("cfg-1", ((AggregationConfigBean.RealConfig) cached.configs.get(0)).serverInfo.configId);
        assertEquals(List.of(), cached.errors);
    }

    @Test
    public void configPastItsLifeCycleIsFetchedAgain() throws Exception {
        start(DATA, TestSupport.APP_KEY);
        // The splash config lives for its lifeCycle (3 s in the data): within it the cached one comes back at once.
        Object first = loadSplash().configs.get(0);
        Result within = new Result();
        ConfigManager.get().loadSplashAdConfig("SPL1", within);
        assertSame(first, within.configs.get(0));
        TestSupport.settle(3500);
        Result after = new Result();
        ConfigManager.get().loadSplashAdConfig("SPL1", after);
        TestSupport.waitFor("fresh splash config", 10000, after::done);
        assertNotSame(first, after.configs.get(0));
        assertEquals(3, server.bodies("/adx/v2/intergration").size());

        // The mediation config lives at least 30 minutes (1 s in the data), counted from when it was applied.
        syncMediation(2);
        GlobalConfig global = processor(2).getGlobalConfig();
        assertEquals(1800000, global.getLifeCycle());
        assertFalse(global.isTimeout());
        global.setTimeStamp(System.currentTimeMillis() - 1800001L);
        assertTrue(global.isTimeout());
    }
}
