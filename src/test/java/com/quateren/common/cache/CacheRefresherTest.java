/*
 * Checks that CacheRefresher, on a refresh event, calls the listeners of each cache whose counter
 * row in ARCMNCACHESTATE moved since this instance last stored it, and calls organization
 * listeners according to the event type. register() adds recording listeners (Rec) once, beside
 * the real configuration listeners that CommonConfigMgmt.initialize registers, and every Rec
 * appends its calls to the shared log in call order. catchUp() runs a SYSTEM refresh before each
 * test so counters moved by other instances or earlier tests are taken up and each test starts
 * from an empty log. CacheTestDb.bump stands for another instance moving a counter, and failBegin
 * makes k2 fail until a test resets it in a finally block.
 */
package com.quateren.common.cache;

import static com.quateren.common.cache.CacheTestDb.bump;
import static com.quateren.common.cache.CacheTestDb.counter;
import static com.quateren.common.cache.CacheTestDb.update;
import static com.quateren.common.cache.model.CacheRefreshEvent.EventType.*;
import static org.junit.Assert.*;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener.ListenerType;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.cache.model.CacheRefreshEvent.EventType;
import com.quateren.common.cache.model.CacheRefreshObject;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CacheRefresherTest {
    static final String ORGC = "CMN.OrgConfigCache", COMMON = "CMN.CommonConfigCache", KEY = "CMN.KeyConfigCache";
    static final String ORG = "CRT_ORG_CACHE", PARAM = "CRT.CacheTestParam", CFG = "CRT/CacheTest";
    /**
     * A synchronized list shared by every Rec, cleared before each test.
     */
    static final List<String> log = new Vector<String>();
    /**
     * Read by k2 in beginCacheRefresh.
     */
    static volatile boolean failBegin;
    static CacheRefresher refresher;

    /** Records its calls in log; k2 fails in beginCacheRefresh while failBegin is set. */
    static class Rec implements CacheRefreshOrgListener {
        final String name, cache;
        final ListenerType type;

        Rec(String name, String cache, ListenerType type) {
            this.name = name;
            this.cache = cache;
            this.type = type;
        }

        public ListenerType getType() { return type; }
        public String getCacheName() { return cache; }
        /**
         * k2 throws before logging, so a failed pass has no k2.begin entry.
         */
        public void beginCacheRefresh() throws QuaterenCommonException {
            if (failBegin && name.equals("k2")) {
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
            }
            log.add(name + ".begin");
        }
        public void endCacheRefresh() { log.add(name + ".end"); }
        /**
         * The list prints through toString, so a null list logs as org.refreshnull and one org as
         * org.refresh[CRT_ORG_CACHE].
         */
        public void refreshCache(List<String> orgNames) { log.add(name + ".refresh" + orgNames); }
    }

    @BeforeClass
    public static void register() throws Exception {
        // Registers the real configuration listeners that
        // changesOfAnotherInstanceShowAfterTheRefresh relies on to reload config.
        CommonConfigMgmt.getInstance().initialize(); // the real configuration listeners
        refresher = CacheRefresher.getInstance();
        // k1 and k2 both listen on KEY and are called in this order; o listens on ORGC, and org is
        // the only ORGANIZATION listener.
        refresher.addListener(Arrays.<CacheRefreshListener>asList(new Rec("k1", KEY, ListenerType.SYSTEM),
                new Rec("k2", KEY, ListenerType.SYSTEM)));
        refresher.addListener(new Rec("o", ORGC, ListenerType.SYSTEM));
        refresher.addListener(new Rec("org", KEY, ListenerType.ORGANIZATION));
    }

    @Before
    public void catchUp() throws Exception {
        refresh(SYSTEM, null); // takes up the counters other instances moved
        log.clear();
    }

    /**
     * Sets the type directly; orgs stay null for types that name no orgs.
     */
    static void refresh(EventType type, List<String> orgs) throws Exception {
        CacheRefreshEvent event = new CacheRefreshEvent();
        event.setType(type);
        event.setOrgs(orgs);
        refresher.forcedCacheRefresh(event);
    }

    @Test
    public void stateIsSortedAndOnlyKnownCachesTakeListeners() throws Exception {
        List<String> names = new ArrayList<String>();
        // Keeps the service's order while retainAll drops every other cache, so the assertion
        // checks the relative order of the three caches.
        for (CacheRefreshObject o : CacheRefreshService.getInstance().getCacheRefreshState()) {
            names.add(o.getCacheName());
        }
        names.retainAll(Arrays.asList(ORGC, COMMON, KEY));
        assertEquals(Arrays.asList(ORGC, COMMON, KEY), names);
        assertSame(refresher, CacheRefresher.getInstance());
        try {
            // A cache without a state row is refused with IllegalArgumentException, both for a
            // single listener and for a list.
            refresher.addListener(new Rec("x", "CRT.NoSuchCache", ListenerType.SYSTEM));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            refresher.addListener(Collections.<CacheRefreshListener>singletonList(
                    new Rec("x", "CRT.NoSuchCache", ListenerType.ORGANIZATION)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With no monitoring thread, refreshes in these tests happen only through
        // forcedCacheRefresh.
        assertNull("CMN.AutoCacheRefresh is false", CacheTestDb.monitoringThread());
    }

    @Test
    public void systemRefreshFollowsTheDatabaseCounters() throws Exception {
        bump(KEY);
        bump(ORGC);
        refresh(SYSTEM, null);
        // caches in ListenerComparator order; per cache begin on all, then end on all
        assertEquals(Arrays.asList("o.begin", "o.end", "k1.begin", "k2.begin", "k1.end", "k2.end"), log);
        log.clear();
        // The refresh stored the new counters, so a second pass with no change calls nothing.
        refresh(SYSTEM, null);
        assertEquals("counters stored", 0, log.size());

        // this instance's own change: the row moves and the refresher already holds the new value
        int before = counter(KEY);
        // Moves the database row and the refresher's stored value together, so the refresh that
        // follows sees no change.
        CacheRefreshService.getInstance().updateCacheCounter(KEY, true);
        assertEquals(before + 1, counter(KEY));
        refresh(SYSTEM, null);
        assertEquals(0, log.size());
        try {
            // Unknown cache names are refused by the service and by the refresher alike.
            CacheRefreshService.getInstance().updateCacheCounter("CRT.NoSuchCache", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            refresher.updateCacheCounter("CRT.NoSuchCache", 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // a failing listener leaves the counter, so the next pass retries the change
        bump(KEY);
        failBegin = true;
        try {
            // k1.begin has already run when k2 throws, and the exception leaves forcedCacheRefresh
            // as QuaterenCommonException.
            refresh(SYSTEM, null);
            fail();
        } catch (QuaterenCommonException expected) {
        } finally {
            failBegin = false;
        }
        log.clear();
        refresh(SYSTEM, null);
        // KEY's stored counter was not taken up, so the whole begin and end sequence runs again.
        assertEquals(Arrays.asList("k1.begin", "k2.begin", "k1.end", "k2.end"), log);
    }

    @Test
    public void aCacheRowAddedAfterTheStartLeavesTheOtherCachesRefreshing() throws Exception {
        try {
            // A state row with no listener, inserted after the refresher started; KEY's listeners
            // still run and the SYSTEM_SCOPEALL event calls the organization listener with null
            // orgs.
            update("INSERT INTO ARCMNCACHESTATE (CACHENAME, CACHECOUNTER) VALUES (?, 1)", "CRT.LateCache");
            bump(KEY);
            refresh(SYSTEM_SCOPEALL, null);
            assertEquals(Arrays.asList("k1.begin", "k2.begin", "k1.end", "k2.end", "org.refreshnull"), log);
        } finally {
            // Removed in finally so later tests never see the extra cache row.
            update("DELETE FROM ARCMNCACHESTATE WHERE CACHENAME = ?", "CRT.LateCache");
        }
    }

    @Test
    public void eventTypesCallTheOrganizationListeners() throws Exception {
        List<String> orgs = Arrays.asList(ORG);
        bump(KEY);
        // SYSTEM_SCOPE runs the system listeners of moved counters and then the organization
        // listener with the event's orgs.
        refresh(SYSTEM_SCOPE, orgs);
        assertEquals(Arrays.asList("k1.begin", "k2.begin", "k1.end", "k2.end", "org.refresh" + orgs), log);

        // type from the flags: global, system, organization, all organizations
        Object[][] cases = {
                {true, true, true, true, SYSTEM_SCOPEALL, "org.refreshnull"},
                {true, false, true, false, SCOPE, "org.refresh" + orgs},
                {true, false, true, true, SCOPE_ALL, "org.refreshnull"},
                {false, true, true, true, SELECTED_ORG, "org.refresh" + orgs},
                {true, true, false, false, SYSTEM, null},
                {true, false, false, false, null, null}};
        for (Object[] c : cases) {
            CacheRefreshEvent event = new CacheRefreshEvent();
            event.setGlobalOperation((Boolean) c[0]);
            event.setSystemConfigCacheRefresh((Boolean) c[1]);
            event.setOrganziationCacheRefresh((Boolean) c[2]);
            event.setScopeAll((Boolean) c[3]);
            event.setOrgs(orgs);
            log.clear();
            refresher.forcedCacheRefresh(event);
            assertEquals(c[4], event.getType());
            // The type name is the failure message, so a failing row is named.
            assertEquals(String.valueOf(c[4]), c[5] == null ? Collections.emptyList() : Arrays.asList(c[5]), log);
        }
    }

    @Test
    public void changesOfAnotherInstanceShowAfterTheRefresh() throws Exception {
        CommonConfigManager common = CommonConfigMgmt.getInstance().getCommonConfigManager();
        OrgConfigManager orgs = CommonConfigMgmt.getInstance().getOrgConfigManager();
        try {
            // Rows written directly, so neither cache holds them before a refresh, as the two null
            // checks show.
            update("INSERT INTO ARCMNCONFIG (PARAMNAME, PARAMVALUE) VALUES (?, 'v1')", PARAM);
            update("INSERT INTO ARCMNORGCONFIGSTATE (ORGNAME, CONFIGNAME, REFERGLOBAL) VALUES (?, ?, 'N')", ORG, CFG);
            update("INSERT INTO ARCMNORGCONFIGPARAMS (ORGNAME, CONFIGNAME, CONFIGKEY, CONFIGVALUE) "
                    + "VALUES (?, ?, 'k', 'v1')", ORG, CFG);
            assertNull(common.getConfiguration(PARAM));
            assertNull(orgs.getOrgConfig(ORG, CFG));
            bump(COMMON);
            // COMMON's counter moved, so the common config is reloaded, and SYSTEM_SCOPE also
            // loads ORG's config through the organization listeners.
            refresh(SYSTEM_SCOPE, Arrays.asList(ORG));
            assertEquals("v1", common.getConfiguration(PARAM).getParamValue());
            assertEquals("v1", orgs.getOrgConfig(ORG, CFG).getConfigKeyValueMap().get("k"));

            update("UPDATE ARCMNCONFIG SET PARAMVALUE = 'v2' WHERE PARAMNAME = ?", PARAM);
            update("UPDATE ARCMNORGCONFIGPARAMS SET CONFIGVALUE = 'v2' WHERE ORGNAME = ?", ORG);
            // No counter moved, so the changed database value is not read.
            refresh(SYSTEM, null);
            assertEquals("counter not moved", "v1", common.getConfiguration(PARAM).getParamValue());
            bump(COMMON);
            refresh(SYSTEM, null);
            assertEquals("v2", common.getConfiguration(PARAM).getParamValue());
            // A SYSTEM refresh calls no organization listener, so ORG's config keeps v1 until the
            // SELECTED_ORG refresh reloads it.
            assertEquals("v1", orgs.getOrgConfig(ORG, CFG).getConfigKeyValueMap().get("k"));
            refresh(SELECTED_ORG, Arrays.asList(ORG));
            assertEquals("v2", orgs.getOrgConfig(ORG, CFG).getConfigKeyValueMap().get("k"));
        } finally {
            // Removed in finally so a failed assertion leaves no test rows behind.
            update("DELETE FROM ARCMNCONFIG WHERE PARAMNAME = ?", PARAM);
            update("DELETE FROM ARCMNORGCONFIGSTATE WHERE ORGNAME = ?", ORG);
            update("DELETE FROM ARCMNORGCONFIGPARAMS WHERE ORGNAME = ?", ORG);
        }
    }
}
