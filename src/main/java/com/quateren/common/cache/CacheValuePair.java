/*
 * Holds one cache module's last applied counter together with its registered refresh listeners,
 * split by listener type. CacheRefresher keeps one instance per cache name, compares this counter
 * with the database value to decide on system refreshes, and calls the listeners from the matching
 * list.
 */
package com.quateren.common.cache;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CacheValuePair stores the cache counter value for a particular cache module along with the 
 * list of system level and organization level Cache Refresh Listeners registered for that cache module. 
 *
 */
class CacheValuePair {
    private static Logger log = LogManager.getLogger(CacheValuePair.class);
    /**
     * Defaults to 0, but CacheRefresher sets it to -1 at startup, so any database counter of 0 or
     * more triggers the first system refresh.
     */
    int cacheCounter;
    List<CacheRefreshListener> systemListeners;
    List<CacheRefreshListener> orgListeners;
    
    CacheValuePair(){
        // Vector methods are synchronized, so single adds and reads on these lists do not
        // interleave.
        systemListeners = new Vector<CacheRefreshListener>();
        orgListeners = new Vector<CacheRefreshListener>();
    }
    
    void setCacheCounter(int newValue){
        cacheCounter = newValue;
    }
    
    void addListener(CacheRefreshListener listener){
        log.debug("Added (" + listener.getType().name() + " level) cache refresher listener for '" + listener.getCacheName() + "'");
        // Each listener lands in at most one list, chosen by its type; the same listener added
        // twice is stored twice.
        if(listener.getType() == CacheRefreshListener.ListenerType.SYSTEM){
            systemListeners.add(listener);
        }
        if(listener.getType() == CacheRefreshListener.ListenerType.ORGANIZATION){
            orgListeners.add(listener);
        }
    }
    
    void addListeners(List<CacheRefreshListener> listeners){
        CacheRefreshListener listener;
        for (Iterator<CacheRefreshListener> iter = listeners.iterator(); iter.hasNext();) {
            listener = iter.next();
            addListener(listener);
        }
    }
    
    List<CacheRefreshListener> getSystemListeners(){
        return systemListeners;
    }
    
    List<CacheRefreshListener> getOrgListeners(){
        return orgListeners;
    }

    public int getCacheCounter() {
        return cacheCounter;
    }
}
