/*
 * Tests OrgConfigManager, taken from CommonConfigMgmt, by reading its cache through getOrgConfig
 * and the tables through OrgConfigService. An organization's config is kept as a state row with a
 * REFERGLOBAL flag plus key-value param rows, the global org's as param rows only; org names are
 * trimmed and upper-cased, and lookups fall back to the global org's config. CMN/Crypto stores its
 * GlobalKey label encrypted and serves it plain. CLEANUP runs before and after the class so each
 * run starts from the same rows.
 */
package com.quateren.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.impl.db.OrgConfigService;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.config.model.OrgConfigParam;
import com.quateren.common.crypto.QuaterenCryptoUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OrgConfigManager through CommonConfigMgmt, checked in its cache and in the database. */
public class OrgConfigManagerTest {

    private static final String GLOBAL = OrgConfigManager.GLOBAL_ORG_NAME;
    private static final String ORG = "CFGTEST ORG A";
    /**
     * Removes the test org's rows, every CFGTEST config of any org and the global CMN/Crypto
     * params the crypto tests write.
     */
    private static final String CLEANUP[] = {
        "DELETE FROM ARCMNORGCONFIGSTATE WHERE ORGNAME = '" + ORG + "'",
        "DELETE FROM ARCMNORGCONFIGPARAMS WHERE ORGNAME = '" + ORG + "' OR CONFIGNAME LIKE 'CFGTEST/%'"
                + " OR (ORGNAME = '" + GLOBAL + "' AND CONFIGNAME = 'CMN/Crypto')" };

    private static OrgConfigManager mgr;
    private static OrgConfigService db;

    @BeforeClass
    public static void start() throws Exception {
        TestDb.exec(CLEANUP);
        mgr = CommonConfigMgmt.getInstance().getOrgConfigManager();
        db = OrgConfigService.getInstance();
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        TestDb.exec(CLEANUP);
    }

    /**
     * Takes key and value pairs; an odd count throws ArrayIndexOutOfBoundsException, and with none
     * the map is left unset.
     */
    private static ConfigDetails details(String org, String name, String... keyValues) {
        ConfigDetails d = new ConfigDetails();
        d.setOrgName(org);
        d.setConfigName(name);
        if (keyValues.length > 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < keyValues.length; i += 2) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
            d.setConfigKeyValueMap(map);
        }
        return d;
    }

    /**
     * Builds the map from the stored param rows; empty when there are none.
     */
    private static HashMap<String, String> stored(String org, String name) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        for (OrgConfigParam p : db.getOrgConfigParam(org, name)) {
            map.put(p.getConfigKey(), p.getConfigValue());
        }
        return map;
    }

    @Test
    public void setOrgConfigCreatesStateAndParamsUnderTheUpperCasedName() throws Exception {
        // The padded lower-case name is trimmed and upper-cased to ORG, and a mixed-case lookup
        // finds it too.
        mgr.setOrgConfig(details("  cfgtest org a ", "CFGTEST/New", "k1", "v1"), false);
        ConfigDetails read = mgr.getOrgConfig("Cfgtest Org A", "CFGTEST/New");
        assertEquals(ORG, read.getOrgName());
        assertEquals(Collections.singletonMap("k1", "v1"), read.getConfigKeyValueMap());
        assertFalse(read.isReferGlobalBoolean());
        ConfigDetails state = db.getOrgConfigState(ORG, "CFGTEST/New");
        // A new org config gets a state row with REFERGLOBAL N and a creation date.
        assertEquals("N", state.getReferGlobal());
        assertNotNull(state.getDateCreated());
        assertEquals(Collections.singletonMap("k1", "v1"), stored(ORG, "CFGTEST/New"));
    }

    @Test
    public void setOrgConfigOnAnExistingConfigReplacesItsParamsAndTurnsReferGlobalOff() throws Exception {
        mgr.setOrgConfig(details(ORG, "CFGTEST/Existing", "k1", "v1"), false);
        ConfigDetails update = details(ORG, "CFGTEST/Existing", "k2", "v2");
        // Asking for refer-global on an update is not kept: the state stays N, and the params are
        // replaced, so k1 is gone.
        update.setReferGlobalBoolean(true);
        mgr.setOrgConfig(update, false);
        assertEquals(Collections.singletonMap("k2", "v2"), mgr.getOrgConfig(ORG, "CFGTEST/Existing").getConfigKeyValueMap());
        assertEquals(Collections.singletonMap("k2", "v2"), stored(ORG, "CFGTEST/Existing"));
        assertEquals("N", db.getOrgConfigState(ORG, "CFGTEST/Existing").getReferGlobal());
    }

    @Test
    public void globalConfigIsKeptAsParamsOnly() throws Exception {
        mgr.setOrgConfig(details(GLOBAL, "CFGTEST/Global", "a", "1"), false);
        // The second write replaces a and adds b, and no state row is ever written for the global
        // org.
        mgr.setOrgConfig(details(GLOBAL, "CFGTEST/Global", "a", "2", "b", "3"), false);
        HashMap<String, String> expected = new HashMap<String, String>();
        expected.put("a", "2");
        expected.put("b", "3");
        assertEquals(expected, mgr.getOrgConfig(GLOBAL, "CFGTEST/Global").getConfigKeyValueMap());
        assertEquals(expected, stored(GLOBAL, "CFGTEST/Global"));
        assertNull(db.getOrgConfigState(GLOBAL, "CFGTEST/Global"));
    }

    @Test
    public void getOrgConfigFallsBackToGlobalForAnAbsentOrgOrConfig() throws Exception {
        mgr.setOrgConfig(details(GLOBAL, "CFGTEST/Fallback", "g", "global"), false);
        mgr.setOrgConfig(details(ORG, "CFGTEST/Other", "o", "own"), false);
        // An unknown org and an org without this config both get the global one; when the global
        // org lacks it too, the result is null.
        assertEquals("global", mgr.getOrgConfig("CFGTEST NO SUCH ORG", "CFGTEST/Fallback").getConfigKeyValueMap().get("g"));
        assertEquals("global", mgr.getOrgConfig(ORG, "CFGTEST/Fallback").getConfigKeyValueMap().get("g"));
        assertNull(mgr.getOrgConfig(ORG, "CFGTEST/Nowhere"));
    }

    @Test
    public void removeOrgConfigDropsTheParamsAndRefersToGlobal() throws Exception {
        mgr.setOrgConfig(details(GLOBAL, "CFGTEST/Remove", "g", "global"), false);
        mgr.setOrgConfig(details(ORG, "CFGTEST/Remove", "o", "own"), false);
        // The param rows are removed and the state flips to Y, so reads return the global values
        // under ORG's name.
        mgr.removeOrgConfig(ORG, "CFGTEST/Remove");
        assertTrue(stored(ORG, "CFGTEST/Remove").isEmpty());
        assertEquals("Y", db.getOrgConfigState(ORG, "CFGTEST/Remove").getReferGlobal());
        ConfigDetails read = mgr.getOrgConfig(ORG, "CFGTEST/Remove");
        assertEquals(ORG, read.getOrgName());
        assertEquals(Collections.singletonMap("g", "global"), read.getConfigKeyValueMap());
    }

    @Test
    public void removeOrgConfigOfTheGlobalOrgDropsItFromCacheAndDatabase() throws Exception {
        mgr.setOrgConfig(details(GLOBAL, "CFGTEST/GlobalRemove", "maxLogin", "6", "lockMinutes", "45"), false);
        // ORG has no config of its own, so it sees the global values; after removal neither lookup
        // finds anything.
        assertEquals("45", mgr.getOrgConfig(ORG, "CFGTEST/GlobalRemove").getConfigKeyValueMap().get("lockMinutes"));
        mgr.removeOrgConfig(GLOBAL, "CFGTEST/GlobalRemove");
        assertTrue(stored(GLOBAL, "CFGTEST/GlobalRemove").isEmpty());
        assertNull(mgr.getOrgConfig(GLOBAL, "CFGTEST/GlobalRemove"));
        assertNull(mgr.getOrgConfig(ORG, "CFGTEST/GlobalRemove"));
    }

    @Test
    public void createCryptoConfigStoresTheGlobalKeyLabelEncryptedAndServesItPlain() throws Exception {
        mgr.createCryptoConfig(details(GLOBAL, "CMN/Crypto", "GlobalKey", "globalkey"));
        String encrypted = stored(GLOBAL, "CMN/Crypto").get("GlobalKey");
        // The stored label differs from the plain one and decrypts back to it, while the cache
        // serves it plain.
        assertNotEquals("globalkey", encrypted);
        assertEquals("globalkey", QuaterenCryptoUtil.getInstance().decryptGlobalKeyLabel(encrypted));
        assertEquals("globalkey", mgr.getOrgConfig(GLOBAL, "CMN/Crypto").getConfigKeyValueMap().get("GlobalKey"));

        // A reload, as at a start: the system listener reads the stored rows (plus one added behind
        // the cache's back) and decrypts the label again.
        db.updateOrgConfigParams(GLOBAL, "CMN/Crypto", new HashMap<>(Collections.singletonMap("Probe", "1")));
        // Calls the system listeners' begin and end directly, without CacheRefresher, to reload
        // the cache from the stored rows.
        List<CacheRefreshListener> listeners = mgr.getCacheRefreshListeners();
        for (CacheRefreshListener l : listeners) {
            if (l.getType() == CacheRefreshListener.ListenerType.SYSTEM) {
                l.beginCacheRefresh();
                l.endCacheRefresh();
            }
        }
        HashMap<String, String> reloaded = mgr.getOrgConfig(GLOBAL, "CMN/Crypto").getConfigKeyValueMap();
        // The reload picks up the row written behind the manager and decrypts GlobalKey again
        // rather than serving the stored value.
        assertEquals("1", reloaded.get("Probe"));
        assertEquals("globalkey", reloaded.get("GlobalKey"));
    }

    @Test
    public void createCryptoConfigOfAnOrganizationKeepsAStateRowUnderTheUpperCasedName() throws Exception {
        // For an organization a state row with REFERGLOBAL N is kept, under the trimmed,
        // upper-cased name.
        mgr.createCryptoConfig(details(" cfgtest org a", "CMN/Crypto", "GlobalKey", "globalkey"));
        assertEquals("N", db.getOrgConfigState(ORG, "CMN/Crypto").getReferGlobal());
        ConfigDetails read = mgr.getOrgConfig(ORG, "CMN/Crypto");
        assertEquals(ORG, read.getOrgName());
        assertEquals("globalkey", read.getConfigKeyValueMap().get("GlobalKey"));
    }

    @Test
    public void createCryptoConfigRejectsAnotherNameOrABlankLabel() throws Exception {
        // A config name other than CMN/Crypto, a blank label and a key other than GlobalKey are
        // each refused with INVALID_INPUT_PARAM.
        ConfigDetails[] bad = { details(GLOBAL, "CFGTEST/Crypto", "GlobalKey", "globalkey"),
            details(GLOBAL, "CMN/Crypto", "GlobalKey", " "), details(GLOBAL, "CMN/Crypto", "Other", "x") };
        for (ConfigDetails d : bad) {
            try {
                mgr.createCryptoConfig(d);
                fail(d.getConfigName());
            } catch (QuaterenCommonException e) {
                assertEquals(CommonErrorCode.INVALID_INPUT_PARAM.getCode(), e.getErrorCode());
            }
        }
    }
}
