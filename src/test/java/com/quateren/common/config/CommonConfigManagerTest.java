/*
 * Tests CommonConfigManager, taken from CommonConfigMgmt, against the database: getConfiguration
 * reads the cache, getConfigurationFromDB reads the table, createConfiguration and
 * batchUpdateConfiguration write both, and updateConfigurationInCache changes only the cache.
 * CLEANUP runs before and after the class, removing the CFGTEST rows and the test org so reruns
 * start clean. One test writes behind the managers and runs a forced refresh to show the
 * registered listeners reload both caches; another checks that QuaterenCryptoUtil.maskData reads
 * its CMN settings from the cache.
 */
package com.quateren.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quateren.common.cache.CacheRefresher;
import com.quateren.common.cache.db.ConfigService;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.impl.db.OrgConfigService;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.crypto.QuaterenCryptoUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CommonConfigManager through CommonConfigMgmt, CommonConfigMgmt.initialize, and maskData reading CMN.* settings. */
public class CommonConfigManagerTest {

    private static final String ORG = "CFGTEST CMN ORG";
    /**
     * Limited to CFGTEST names and the test org, so cleanup leaves other rows alone.
     */
    private static final String CLEANUP[] = {
        "DELETE FROM ARCMNCONFIG WHERE PARAMNAME LIKE 'CFGTEST.%'",
        "DELETE FROM ARCMNORGCONFIGSTATE WHERE ORGNAME = '" + ORG + "'",
        "DELETE FROM ARCMNORGCONFIGPARAMS WHERE ORGNAME = '" + ORG + "'" };

    private static CommonConfigManager mgr;

    @BeforeClass
    public static void start() throws Exception {
        TestDb.exec(CLEANUP);
        mgr = CommonConfigMgmt.getInstance().getCommonConfigManager();
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        TestDb.exec(CLEANUP);
    }

    private static CommonConfig cfg(String name, String value) {
        CommonConfig c = new CommonConfig();
        c.setParamName(name);
        c.setParamValue(value);
        return c;
    }

    @Test
    public void getConfigurationReadsTheCacheLoadedAtStart() throws Exception {
        assertEquals("DESede", mgr.getConfiguration("CMN.3DESAlias.1").getParamValue());
        // An unknown name gives null rather than throwing.
        assertNull(mgr.getConfiguration("CFGTEST.Unknown"));
    }

    @Test
    public void tripleDESAliasesAreTheCMN3DESAliasValues() throws Exception {
        // Other aliases may exist, so only these two are required.
        assertTrue(mgr.getTripleDESAliases().containsAll(Arrays.asList("DESede", "TripleDES")));
    }

    @Test
    public void createConfigurationWritesTheDatabaseAndTheCache() throws Exception {
        mgr.createConfiguration(cfg("CFGTEST.Created", "one"));
        assertEquals("one", mgr.getConfigurationFromDB("CFGTEST.Created").getParamValue());
        assertEquals("one", mgr.getConfiguration("CFGTEST.Created").getParamValue());
    }

    @Test
    public void batchUpdateConfigurationWritesTheDatabaseAndTheCache() throws Exception {
        mgr.createConfiguration(cfg("CFGTEST.Batch1", "a"));
        mgr.createConfiguration(cfg("CFGTEST.Batch2", "b"));
        mgr.batchUpdateConfiguration(Arrays.asList(cfg("CFGTEST.Batch1", "a2"), cfg("CFGTEST.Batch2", "b2")));
        assertEquals("a2", mgr.getConfigurationFromDB("CFGTEST.Batch1").getParamValue());
        assertEquals("a2", mgr.getConfiguration("CFGTEST.Batch1").getParamValue());
        assertEquals("b2", mgr.getConfiguration("CFGTEST.Batch2").getParamValue());
    }

    @Test
    public void updateConfigurationInCacheLeavesTheDatabase() throws Exception {
        mgr.createConfiguration(cfg("CFGTEST.CacheOnly", "stored"));
        mgr.updateConfigurationInCache(cfg("CFGTEST.CacheOnly", "cached"));
        assertEquals("cached", mgr.getConfiguration("CFGTEST.CacheOnly").getParamValue());
        assertEquals("stored", mgr.getConfigurationFromDB("CFGTEST.CacheOnly").getParamValue());
        assertNull(mgr.getConfigurationFromDB("CFGTEST.Unknown"));
    }

    @Test
    public void bootstrapStatusIsReadAndWrittenInTheDatabase() throws Exception {
        // The starting value is restored in finally, so the test leaves the flag as it found it.
        boolean seed = mgr.isBootstrapComplete();
        try {
            mgr.updateBootstrapStatus(!seed);
            assertEquals(!seed, mgr.isBootstrapComplete());
            // Stored as the text true or false under CMN.BootstrapCompleted.
            assertEquals(String.valueOf(!seed), mgr.getConfigurationFromDB("CMN.BootstrapCompleted").getParamValue());
        } finally {
            mgr.updateBootstrapStatus(seed);
        }
    }

    @Test
    public void initializeRegistersBothManagersListenersWithCacheRefresher() throws Exception {
        CommonConfigMgmt mgmt = CommonConfigMgmt.getInstance();
        // Registers both managers' listeners with CacheRefresher, which the forced refresh below
        // relies on.
        mgmt.initialize();
        OrgConfigManager org = mgmt.getOrgConfigManager();
        mgr.createConfiguration(cfg("CFGTEST.Listener", "before"));
        // Another instance changes the database and moves the cache counters.
        ConfigService.getInstance().batchUpdateConfiguration(Collections.singletonList(cfg("CFGTEST.Listener", "after")));
        ConfigDetails state = new ConfigDetails();
        state.setOrgName(ORG);
        state.setConfigName("CFGTEST/Listener");
        state.setReferGlobalBoolean(false);
        OrgConfigService.getInstance().insertOrgConfigState(state);
        OrgConfigService.getInstance().insertOrgConfigParams(ORG, "CFGTEST/Listener", new HashMap<>(Collections.singletonMap("k", "v")));
        // Moving the counter makes the refresh reload the common config cache; the new org config
        // is not cached yet, as the null check shows.
        TestDb.exec("UPDATE ARCMNCACHESTATE SET CACHECOUNTER = CACHECOUNTER + 1 WHERE CACHENAME = 'CMN.CommonConfigCache'");
        assertNull(org.getOrgConfig(ORG, "CFGTEST/Listener"));

        CacheRefreshEvent event = new CacheRefreshEvent();
        event.setType(CacheRefreshEvent.EventType.SYSTEM_SCOPE);
        event.setOrgs(Collections.singletonList(ORG));
        // SYSTEM_SCOPE with ORG reloads the common config and loads ORG's config in the same pass.
        CacheRefresher.getInstance().forcedCacheRefresh(event);
        assertEquals("after", mgr.getConfiguration("CFGTEST.Listener").getParamValue());
        assertEquals("v", org.getOrgConfig(ORG, "CFGTEST/Listener").getConfigKeyValueMap().get("k"));
    }

    @Test
    public void maskDataReadsTheCMNSettingsAndKeepsDefaultsForBlankOnes() throws Exception {
        QuaterenCryptoUtil util = QuaterenCryptoUtil.getInstance();
        String[] names = { "CMN.StartDataLength", "CMN.EndDataLength", "CMN.DataMaskCharacter", "CMN.DataMaskType" };
        String[] values = { "2", "3", "*", "0" };
        for (int i = 0; i < names.length; i++) {
            // Cache only, so the database settings stay unchanged.
            mgr.updateConfigurationInCache(cfg(names[i], values[i]));
        }
        // Type 0 masks the start and the end and keeps the middle.
        assertEquals("**34567***", util.maskData("1234567890"));
        for (String name : names) {
            mgr.updateConfigurationInCache(cfg(name, " "));
        }
        // Defaults: 4 and 4 kept, 'X', type 1 masks the middle.
        assertEquals("1234XX7890", util.maskData("1234567890"));
    }
}
