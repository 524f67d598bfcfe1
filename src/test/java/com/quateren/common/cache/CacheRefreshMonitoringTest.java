package com.quateren.common.cache;

import static com.quateren.common.cache.CacheTestDb.update;
import static com.quateren.common.cache.CacheTestDb.value;
import static org.junit.Assert.*;

import com.quateren.common.cache.CacheRefreshListener.ListenerType;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigMgmt;

import org.junit.Test;

/**
 * Its own JVM: CMN.AutoCacheRefresh and CMN.CacheRefreshInterval are read when CacheRefresher is built.
 */
public class CacheRefreshMonitoringTest {
    static final String AUTO = "CMN.AutoCacheRefresh", INTERVAL = "CMN.CacheRefreshInterval";
    static final String SET = "UPDATE ARCMNCONFIG SET PARAMVALUE = ? WHERE PARAMNAME = ?";

    @Test
    public void monitoringThreadRefreshesEveryIntervalUntilEnded() throws Exception {
        String interval = value("SELECT PARAMVALUE FROM ARCMNCONFIG WHERE PARAMNAME = ?", INTERVAL);
        CacheRefresher refresher;
        update(SET, "true", AUTO);
        update(SET, "0", INTERVAL); // 0 minutes: the next pass follows at once
        try {
            refresher = CacheRefresher.getInstance();
        } finally {
            update(SET, "false", AUTO); // the database is shared with later test classes
            update(SET, interval, INTERVAL);
        }
        Thread thread = CacheTestDb.monitoringThread();
        assertTrue(thread != null && thread.isDaemon());

        // each pass is a SYSTEM_SCOPEALL refresh: organization listeners get null (all organizations)
        CacheRefresherTest.log.clear();
        refresher.addListener(new CacheRefresherTest.Rec("org", "CMN.KeyConfigCache", ListenerType.ORGANIZATION));
        for (int i = 0; i < 100 && CacheRefresherTest.log.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(CacheRefresherTest.log.size() >= 3);
        assertEquals("org.refreshnull", CacheRefresherTest.log.get(0));

        // the interval is read again after each pass: one minute from now on
        CommonConfig oneMinute = new CommonConfig();
        oneMinute.setParamName(INTERVAL);
        oneMinute.setParamValue("1");
        CommonConfigMgmt.getInstance().getCommonConfigManager().updateConfigurationInCache(oneMinute);
        Thread.sleep(1000);
        int passes = CacheRefresherTest.log.size();
        Thread.sleep(1500);
        assertEquals(passes, CacheRefresherTest.log.size());

        refresher.endMonitoringCache();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
