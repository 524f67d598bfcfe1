/*
 * Holds the result of isCacheRefreshAllowed: a permit flag plus the reason for a refusal. When
 * refused, either inProgressEvent holds the still-active system-wide event that blocks the
 * request, or isIntersectingScope is true because active scoped events overlap the target
 * organizations. The package-private constructor means only classes in this package create
 * instances.
 */
package com.quateren.common.cache;

import com.quateren.common.cache.model.CacheRefreshEvent;

/**
 * This class is used for returning objects as response for isCacheRefreshAllowed API call 
 * 
 */
public class CacheRefreshAllowed {
    boolean isCacheRefreshAllowed;
    CacheRefreshEvent inProgressEvent;
    boolean isIntersectingScope;
    
    CacheRefreshAllowed(boolean isCacheRefreshAllowed){
        this.isCacheRefreshAllowed = isCacheRefreshAllowed;
    }

    public com.quateren.common.cache.model.CacheRefreshEvent getInProgressEvent() {
        return inProgressEvent;
    }

    public void setInProgressEvent(com.quateren.common.cache.model.CacheRefreshEvent inProgressEvent) {
        this.inProgressEvent = inProgressEvent;
    }

    public boolean isCacheRefreshAllowed() {
        return isCacheRefreshAllowed;
    }

    public void setCacheRefreshAllowed(boolean isCacheRefreshAllowed) {
        this.isCacheRefreshAllowed = isCacheRefreshAllowed;
    }

    public boolean isIntersectingScope() {
        return isIntersectingScope;
    }

    public void setIntersectingScope(boolean isIntersectingScope) {
        this.isIntersectingScope = isIntersectingScope;
    }    
}
