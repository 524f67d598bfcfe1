/*
 * Decides whether a new cache refresh may start by checking in-progress refresh events read
 * through CacheRefreshService. A running system-wide or all-scope event blocks every request
 * unless it has outlived the allowed duration; otherwise, for a non-empty target organization
 * list, active scoped events are checked for overlapping organizations. isExpiredEvent serves both
 * checks and, as a side effect, marks each expired event as failed, so a check can change stored
 * event state.
 */
package com.quateren.common.cache;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.DateUtil;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.cache.model.CacheRefreshEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheRefreshUtil {
    private static Logger logger = LogManager.getLogger(CacheRefreshUtil.class);
    
    /**
     * Checks whether a cache refresh for the given target organizations may start,
     * based on the cache refresh events currently in progress.
     */
    public static CacheRefreshAllowed isCacheRefreshAllowed(List targetOrganizations)
                    throws QuaterenCommonException {
        // Look for in progress SYSTEM/SYSTEM_SCOPEALL/SYSTEM_SCOPE/SCOPE_ALL event.
        // If found; Check for its validity based on duration, return
        CacheRefreshEvent inProgresSystemScopeAllEvent =
                        CacheRefreshService.getInstance().retrieveInProgresSystemScopeAllEvent();
        
        // Fresh result objects are built per call; disAllowed carries either the blocking event or
        // the intersecting flag, never both.
        CacheRefreshAllowed allowed = new CacheRefreshAllowed(true);
        CacheRefreshAllowed disAllowed = new CacheRefreshAllowed(false);

        if (inProgresSystemScopeAllEvent != null) {
            logger.info("In progress SYSTEM or SYSTEM_SCOPEALL or SYSTEM_SCOPE or SCOPE_ALL event (" +
                            inProgresSystemScopeAllEvent.toString() + ") found");

            // An expired system-wide event has already been marked failed by isExpiredEvent and no
            // longer blocks; scoped events are not examined in that case.
            if (isExpiredEvent(inProgresSystemScopeAllEvent)) {
                logger.debug("but the event is expired. Returning Allowed.");
                return allowed;
            } else {
                logger.info("The event is still active and in progress. Returning Disallowed.");
                disAllowed.setInProgressEvent(inProgresSystemScopeAllEvent);
                return disAllowed;
            }
        } else {
            logger.debug(" No SYSTEM or SYSTEM_SCOPEALL or SYSTEM_SCOPE or SCOPE_ALL "
                            + "in progress events found. Checking for in progress SCOPE or SELECTED_SCOPE events..");
            // With null or empty targets no scope can overlap, so scoped events are skipped and
            // the request is allowed.
            if (targetOrganizations != null && targetOrganizations.size() > 0) {
                List scopedCacheRefreshEvents = CacheRefreshService.getInstance().listInprogressScopeEvent();
                if (scopedCacheRefreshEvents != null && scopedCacheRefreshEvents.size() > 0) {
                    logger.debug("Found in progress SCOPE or SELECTED_SCOPE events.");
                    //Request ids of the in progress scope events that are still active.
                    List requestIds = new ArrayList();
                    CacheRefreshEvent scopedEvent;
                    
                    for(Iterator iter = scopedCacheRefreshEvents.iterator(); iter.hasNext();){
                        scopedEvent = (CacheRefreshEvent)iter.next();
                        
                        // Expired scoped events are marked failed inside this call and left out,
                        // so they cannot block the overlap check.
                        if (!isExpiredEvent(scopedEvent)) {
                            requestIds.add(scopedEvent.getRequestId());
                        } else{
                            logger.debug(scopedEvent.toString() + " expired.");                            
                        }
                    }

                    // If every scoped event has expired, control falls through to the final
                    // Allowed return.
                    if (requestIds.size() > 0) {
                        logger.debug("making scope checks for active in progress SCOPE or SELECTED_SCOPE events");
                        boolean isIntersectingScope = CacheRefreshService.getInstance().isIntersectingScope(
                                        targetOrganizations, requestIds);
                        if (isIntersectingScope == true) {
                            logger.info("Intersecting scope found. Returning Disallowed");
                            // On this path the disallowed result has no inProgressEvent, only the
                            // intersecting flag.
                            disAllowed.setIntersectingScope(isIntersectingScope);
                            return disAllowed;
                        } else {
                            logger.debug("No intersecting scope found. Returning Allowed");
                            return allowed;
                        }
                    } else {
                        logger.debug("No active in progress SCOPE or SELECTED_SCOPE events found.");
                    }
                }
            } else{
                logger.debug("Target organizations empty.");
            }
        }
        logger.debug("None of the above checks matched. Returning Allowed");
        return allowed;
    }

    /**
     * Checks if an event is expired based on the cacheRefreshEventDuration.
     * @param event
     * @return
     * @throws QuaterenCommonException
     */
    public static boolean isExpiredEvent(CacheRefreshEvent event) throws QuaterenCommonException {
        // Both times are epoch milliseconds, so the duration read below is compared as
        // milliseconds; example: start 10:00:00, now 10:05:00 gives 300000, which against a
        // maximum of 600000 is not expired, and a difference exactly equal to the maximum still
        // counts as active.
        long currentTime = DateUtil.getCurrentTimeStamp().getTime();
        long eventStartTime = event.getTimestamp().getTime();
        int maxAllowedTimeDuration = CacheRefreshService.getInstance()
                        .readMaxAllowedCacheRefreshEventDuration();
        //Mark the expired event as failed.
        if (currentTime - eventStartTime > maxAllowedTimeDuration) {
            // Marking failed happens inside the check, so calling this on an expired event changes
            // its stored state.
            CacheRefreshService.getInstance().markAsFailedForRequestID(event.getRequestId());
            return true;
        } else{
            return false;
        }
    }
}
