/*
 * Exercises CacheRefreshService against the shared database: logging a request made of several
 * events, reading back its events, scope rows and statuses, and how in-progress requests make
 * CacheRefreshUtil.isCacheRefreshAllowed refuse refreshes that overlap them or that a blocking
 * event covers. Each test logs through log(), which records the returned request id, and release()
 * marks every recorded request failed after the test, so no request of this class is left in
 * progress to refuse refreshes in later tests. event() builds the events and ids() reduces result
 * lists to their request ids so they can be compared as plain lists.
 */
package com.quateren.common.cache;

import static com.quateren.common.cache.model.CacheRefreshEvent.EventType.*;
import static org.junit.Assert.*;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.ServerInstance;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.cache.model.CacheRefreshEvent.EventStatus;
import com.quateren.common.cache.model.CacheRefreshEvent.EventType;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheRefreshServiceTest {
    static final String ORG_A = "CRS_ORG_A", ORG_B = "CRS_ORG_B", ORG_C = "CRS_ORG_C";
    /**
     * An admin instance id picked once per run in the range 700000 to 799999; scopeEventLife also
     * uses ADMIN + 1 for its second event.
     */
    static final int ADMIN = 700000 + new Random().nextInt(100000);
    /**
     * Request ids logged during the current test, read by release().
     */
    final List<String> requests = new ArrayList<String>();
    CacheRefreshService service;

    @Before
    public void service() throws Exception {
        service = CacheRefreshService.getInstance();
    }

    /** In-progress requests block other refreshes: every request of the test ends failed. */
    @After
    public void release() throws Exception {
        for (String id : requests) {
            // Also called for requests the test already finished; scopeEventLife shows this leaves
            // a SUCCESS row as it is.
            service.markAsFailedForRequestID(id);
        }
    }

    /**
     * With a null instanceId no server instance is set, as for the head event of a request; the
     * orgs become a list view of the varargs, empty when none are passed.
     */
    static CacheRefreshEvent event(EventType type, int adminInstanceId, String instanceId, String... orgs) {
        CacheRefreshEvent event = new CacheRefreshEvent();
        event.setType(type);
        event.setAdminInstanceId(adminInstanceId);
        event.setOrgs(Arrays.asList(orgs));
        if (instanceId != null) {
            event.setServerInstance(new ServerInstance(instanceId, "CRS_SERVER"));
        }
        return event;
    }

    String log(CacheRefreshEvent... events) throws Exception {
        // All events go under one request id, which is returned and, as scopeEventLife asserts,
        // also set on the events passed in.
        String id = service.logCacheRefreshEvent(Arrays.asList(events));
        // Recorded straight after logging, so release() still fails the request when a later
        // assertion throws.
        requests.add(id);
        return id;
    }

    /**
     * Each element is cast to CacheRefreshEvent; an element of any other type throws
     * ClassCastException.
     */
    static List<String> ids(List<?> events) {
        List<String> ids = new ArrayList<String>();
        for (Object e : events) {
            ids.add(((CacheRefreshEvent) e).getRequestId());
        }
        return ids;
    }

    @Test
    public void scopeEventLife() throws Exception {
        // The head event carries the org scope and admin details; the target event names a server
        // instance and no orgs.
        CacheRefreshEvent head = event(SCOPE, ADMIN, null, ORG_A, ORG_B);
        head.setAdminName("crsAdmin");
        head.setResourcepackName("crsPack");
        CacheRefreshEvent target = event(SCOPE, ADMIN + 1, "crs-server-1");
        String id = log(head, target);
        assertEquals(id, target.getRequestId());

        CacheRefreshEvent stored = service.retrieveCacheRefreshEvent(id);
        assertEquals(SCOPE, stored.getType());
        assertEquals("crsAdmin", stored.getAdminName());
        assertEquals(ADMIN, stored.getAdminInstanceId());
        // Compared in milliseconds: the timestamp that logging set on the head equals the stored
        // one.
        assertEquals(head.getTimestamp().getTime(), stored.getTimestamp().getTime());
        // Scope rows come from the head's orgs, in the order given.
        assertEquals(Arrays.asList(ORG_A, ORG_B), service.listCacheRefreshScope(id));
        assertEquals(id, service.retrieveMaxRequestId(ORG_B));
        // one status row per event, under the one request id
        List<?> status = service.listCacheRefreshStatus(id, EventStatus.IN_PROGRESS);
        // Two events give two IN_PROGRESS rows under the same id; the second is the target's and
        // keeps its server instance.
        assertEquals(Arrays.asList(id, id), ids(status));
        assertEquals("crs-server-1", ((CacheRefreshEvent) status.get(1)).getServerInstance().getInstanceId());
        assertTrue(ids(service.listInprogressScopeEvent()).contains(id));
        assertEquals(Arrays.asList(id), service.listInprogressEventRequestId(target));

        // True when any org of the first list is in the scope of a listed request: ORG_B is
        // shared, ORG_C alone is not.
        assertTrue(service.isIntersectingScope(Arrays.asList(ORG_C, ORG_B), Arrays.asList(id)));
        assertFalse(service.isIntersectingScope(Arrays.asList(ORG_C), Arrays.asList(id)));
        // ORG_B lies in this in-progress request's scope, so the refresh is refused with the
        // intersecting flag set, while ORG_C is allowed.
        CacheRefreshAllowed refused = CacheRefreshUtil.isCacheRefreshAllowed(Arrays.asList(ORG_B));
        assertFalse(refused.isCacheRefreshAllowed());
        assertTrue(refused.isIntersectingScope());
        assertTrue(CacheRefreshUtil.isCacheRefreshAllowed(Arrays.asList(ORG_C)).isCacheRefreshAllowed());

        // the target reports success; what is left of the request is marked failed
        target.setStatus(EventStatus.SUCCESS);
        service.updateCacheRefreshStatus(target);
        assertEquals(EventStatus.SUCCESS, service.retrieveCacheRefreshStatus(target).getStatus());
        // Only the head's row turns FAILED; the target's SUCCESS row is left unchanged.
        service.markAsFailedForRequestID(id);
        assertEquals(EventStatus.FAILED, service.retrieveCacheRefreshStatus(head).getStatus());
        assertEquals(EventStatus.SUCCESS, service.retrieveCacheRefreshStatus(target).getStatus());
        // A FAILED row can still be moved to DONE; with the head DONE and the target SUCCESS the
        // request no longer shows as in progress and ORG_B is allowed again.
        head.setStatus(EventStatus.DONE);
        service.updateCacheRefreshStatus(head);
        assertEquals(EventStatus.DONE, service.retrieveCacheRefreshStatus(head).getStatus());
        assertFalse(ids(service.listInprogressScopeEvent()).contains(id));
        assertTrue(service.listInprogressEventRequestId(target).isEmpty());
        assertTrue(CacheRefreshUtil.isCacheRefreshAllowed(Arrays.asList(ORG_B)).isCacheRefreshAllowed());

        service.deleteCacheRefreshEvent(id, ADMIN + 1); // only that admin instance's row
        assertEquals(Arrays.asList(id), ids(service.listCacheRefreshStatus(id, null)));
    }

    @Test
    public void blockingEventRefusesOthersUntilItExpires() throws Exception {
        // A SYSTEM_SCOPEALL request stores no scope rows even though ORG_A was given, and it
        // refuses a refresh of ORG_C, which it never names; the refusal carries the blocking
        // event.
        String id = log(event(SYSTEM_SCOPEALL, ADMIN, null, ORG_A));
        assertTrue("no scope rows", service.listCacheRefreshScope(id).isEmpty());
        assertEquals(id, service.retrieveInProgresSystemScopeAllEvent().getRequestId());
        CacheRefreshAllowed refused = CacheRefreshUtil.isCacheRefreshAllowed(Arrays.asList(ORG_C));
        assertFalse(refused.isCacheRefreshAllowed());
        assertEquals(id, refused.getInProgressEvent().getRequestId());

        CommonConfigManager config = CommonConfigMgmt.getInstance().getCommonConfigManager();
        // The setting is in seconds and the service returns milliseconds, so a value of 60 would
        // give 60000.
        int maxSeconds = Integer.parseInt(config.getConfiguration("CMN.MaxAllowedCacheRefreshDuration").getParamValue());
        assertEquals(maxSeconds * 1000, service.readMaxAllowedCacheRefreshEventDuration());
        // Compared as strings, so the service returns the setting's number unchanged.
        assertEquals(config.getConfiguration("CMN.CacheRefreshEventThreadSleepDuration").getParamValue(),
                String.valueOf(service.readCacheRefreshEventMonitoringThreadSleepDuration()));

        // started longer ago than allowed: expired, marked failed, no longer blocking
        CacheTestDb.update("UPDATE ARPFCMNCACHEREFRESHEVENT SET EVENTTIMESTAMP = EVENTTIMESTAMP - INTERVAL ? SECOND "
                + "WHERE REQUESTID = ?", maxSeconds + 1, id);
        // The event now started maxSeconds + 1 seconds ago, past the allowed duration; the check
        // lets the refresh through, and the next assertion shows the request was left FAILED.
        assertTrue(CacheRefreshUtil.isCacheRefreshAllowed(Arrays.asList(ORG_C)).isCacheRefreshAllowed());
        assertEquals(Arrays.asList(id), ids(service.listCacheRefreshStatus(id, EventStatus.FAILED)));
        CacheRefreshEvent blocking = service.retrieveInProgresSystemScopeAllEvent();
        // Another blocking event may exist in the shared database, so only this request must no
        // longer be the one returned.
        assertTrue(blocking == null || !id.equals(blocking.getRequestId()));
    }

    @Test
    public void requestIdsAndTheLastEvents() throws Exception {
        // The current request id is a numeric string, and a newly logged request gets a larger
        // one.
        int before = Integer.parseInt(service.getCacheRefreshRequestID());
        String id = log(event(SYSTEM_SCOPE, ADMIN, null, ORG_C));
        assertTrue(Integer.parseInt(id) > before);
        // Unlike SYSTEM_SCOPEALL, a SYSTEM_SCOPE request keeps its scope rows.
        assertEquals(Arrays.asList(ORG_C), service.listCacheRefreshScope(id));

        // At most three requests, newest first with strictly falling ids; others may share the
        // database, so only the presence of this id is checked.
        List<String> last = ids(service.listLastNCacheRefreshEvents(3));
        assertTrue(last.size() <= 3 && last.contains(id));
        for (int i = 1; i < last.size(); i++) {
            assertTrue(Integer.parseInt(last.get(i - 1)) > Integer.parseInt(last.get(i)));
        }
        try {
            // Called directly rather than through log(), since an empty list is refused with
            // INSUFFICIENT_INPUT_PARAM and returns no id to release.
            service.logCacheRefreshEvent(new ArrayList<CacheRefreshEvent>());
            fail();
        } catch (QuaterenCommonException e) {
            assertSame(CommonErrorCode.INSUFFICIENT_INPUT_PARAM, e.getNoticeCode());
        }
    }
}
