package com.quateren.common.cache;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonUtil;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.cache.model.CacheRefreshObject;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton holding, per cache name, the locally seen counter and the registered listeners;
 * refreshes on forced events and on a daemon thread.
 */
public class CacheRefresher {
	/* Default Cache refresh interval. */
	private static final int DEFAULT_CACHE_REFRESH_INTERVAL = 1800000;
	
	/* Cache refresh interval (Default is defined above) */
	private static final String CACHE_REFRESH_INTERVAL_KEY = "CMN.CacheRefreshInterval";
	
	/* Flag for Auto Cache Refresh */
	private static final String CACHE_AUTO_REFRESH_KEY = "CMN.AutoCacheRefresh";
	
	/* parameter for a logging service */
	private static Logger log = LogManager.getLogger(CacheRefresher.class);
	
	/* Cache refresh interval. */
	private int cacheRefreshInterval;
	
	/* Cache refresh interval value read from the config file. */
	private String cacheRefreshIntervalStr;
	
	/* Hashmap which stores Cache Name vs Cache Module Counter and listeners */
	private HashMap<String, CacheValuePair> cacheState;
	
	/**
	 * Only getInstance calls this; construction fails when the database cache state cannot be
	 * read.
	 */
	private CacheRefresher() throws QuaterenCommonException  {
		initialize();
	}
	
	/**
	 * This method reads cache data stored in the database and register the cache objects 
	 * with their corresponding cache modules and then starts monitoring for cache/config changes. 
	 */		
	private void initialize()throws QuaterenCommonException {
		cacheState = new HashMap<String, CacheValuePair>();
		// Only caches named in this database read are known; getCache rejects every other name for
		// the life of the instance.
		List<CacheRefreshObject> dbCacheState = readCacheState();
		
		if(dbCacheState == null){
			log.error("Failed to setup cache refresh.");
			// An unchecked exception aborts construction, so getInstance leaves self null and the
			// next call tries again.
			throw new IllegalStateException("Failed to setup cache refresh.");
		}
		
		CacheRefreshObject cacheModuleState = null;
		for (Iterator<CacheRefreshObject> iterator = dbCacheState.iterator(); iterator.hasNext();) {
			cacheModuleState = iterator.next();
			String cacheName = cacheModuleState.getCacheName();
            CacheValuePair cacheValuePair = new CacheValuePair();
            // Starting at -1 makes the first system refresh treat any database counter of 0 or
            // more as a change and notify listeners.
            cacheValuePair.setCacheCounter(-1);
            cacheState.put(cacheName, cacheValuePair);
		}
		// Started last so the monitoring thread only sees a fully populated cacheState.
		startMonitoringCache();
	}
	
	/**
	 * Reads and sets the cacheRefreshInterval
	 * 
	 */	
	private void readCacheRefreshInterval() {
		try {
			CommonConfigManager commonConfigManager = CommonConfigMgmt.getInstance().getCommonConfigManager();
			CommonConfig config = commonConfigManager.getConfiguration(CACHE_REFRESH_INTERVAL_KEY);
			
			// Neither value is stored here, so the next read retries the configuration.
			if(config==null || config.getParamValue() == null){
				cacheRefreshInterval = DEFAULT_CACHE_REFRESH_INTERVAL; 
				
				log.error("Cache Refresh Interval is not configured or has an invalid value; " +
						"Defaulting to 30 minutes.");
				return;
			}
			
			String interval = config.getParamValue();
			
			//If cacheRefreshIntervalStr is not null, just means that this is not the first read.
			//If the second read value is same as the first time, keep the cacheRefreshInterval
			//as before and return immediately.
			if(cacheRefreshIntervalStr != null && interval.equals(cacheRefreshIntervalStr)){
				return;
			}
			// Stored before parsing, so a non-numeric value keeps the 1800000 ms default on later
			// reads without logging again. The value is in minutes: "15" gives 15 * 60 * 1000 =
			// 900000 ms; int arithmetic overflows above 35791 minutes.
			cacheRefreshIntervalStr = interval;
			log.info("Cache Refresh Interval is " + interval + " minutes.");

			//Convert minutes to milliseconds.
			cacheRefreshInterval = Integer.parseInt(interval) * 60 * 1000;
		} catch (Throwable e) {
			cacheRefreshInterval = DEFAULT_CACHE_REFRESH_INTERVAL; 
			log.error("Cache Refresh Interval is not configured or has an invalid value; " +
					"Defaulting to 30 minutes.");
		}
	}
	
	/**
	 * This method reads cache data stored in the database.
	 * 
	 * @return The list of cache modules and their counters.
	 */	
	private List<CacheRefreshObject> readCacheState() throws QuaterenCommonException{
		CacheRefreshService cacheService = CacheRefreshService.getInstance();
		return cacheService.getCacheRefreshState();
	}
	
	/**
	 * Lazily created under the class lock; if construction throws, self stays null and a later
	 * call retries.
	 */
	public static synchronized CacheRefresher getInstance() throws QuaterenCommonException{
	    if(self==null){
	        self = new CacheRefresher();
	    }
	    return self;
	}
	
	/**
	 * This function adds a single listener.
	 * 
	 * @param listener The listener of a particular cache module.
	 */
	public void addListener(CacheRefreshListener listener) {
		// A null listener is ignored; a cache name not read at startup throws
		// IllegalArgumentException from getCache.
		if(listener != null){
			String cacheName = listener.getCacheName();
			CacheValuePair pair = getCache(cacheName);
			pair.addListener(listener);
		}
	}
	
	/**
	 * This function adds the list of listeners to the corresponding cache module, based on whether it is 
	 * system or organization level.
	 * 
	 * @param listeners List of the listeners of a particular cache module.
	 */
	public void addListener(List<CacheRefreshListener> listeners) {
		if(listeners != null && listeners.size() > 0){
			for (Iterator<CacheRefreshListener> it = listeners.iterator(); it.hasNext();) {
				CacheRefreshListener listener = it.next();
				String cacheName = listener.getCacheName();
				CacheValuePair pair = getCache(cacheName);
				pair.addListener(listener);
			}
		}
	}
	
	/**
	 * Starts scheduling cache refreshes.
	 */
	private void startMonitoringCache() {		
		// When auto refresh is off no thread is created, and endMonitoringCache then does nothing.
		if(!isAutoRefreshOn()){
			log.info("Automatic cache refresh is turned OFF: Can not start automatic cache refresh.");
			return;
		}
	
		readCacheRefreshInterval();
		
		monitoringThread = new MonitoringThread();
		// Daemon so it does not keep the JVM alive.
		monitoringThread.setDaemon(true);
		monitoringThread.start();
		log.info("Cache Refresh setup successfully.");
	}
	
	/**
	 * Stops scheduling cache refreshes.
	 */
	public void endMonitoringCache() {
		// A refresh already running completes; the next sleep then throws InterruptedException at
		// once and the thread returns.
		if(monitoringThread != null)
			monitoringThread.interrupt();
	}	
	
	/**
	 * Checks if auto cache refresh is turned on.
	 * 
	 * @return True if Auto cache refresh is on.
	 */
	private boolean isAutoRefreshOn() {
		// Only the exact, case-sensitive value "true" enables auto refresh; missing config or any
		// error means off.
		boolean defaultReturnValue = false;
		try {
			CommonConfigManager commonConfigManager = 
				CommonConfigMgmt.getInstance().getCommonConfigManager();
			
			CommonConfig config = commonConfigManager.getConfiguration(CACHE_AUTO_REFRESH_KEY);
			
			if( config==null || config.getParamValue() == null) {
				log.error("Auto Cache Refresh is not configured or has an invalid value; " +
					  "Defaulting to false");				
				return defaultReturnValue;
			}
			
			String autoRefresh = config.getParamValue();
		
			return autoRefresh != null && autoRefresh.equals("true");
		} catch (Throwable e) {
			log.error("Auto Cache Refresh is not configured or has an invalid value; " +
					  "Defaulting to false", e);
			return defaultReturnValue;
		}
	}

	/**
	 * API to force a cache refresh.
	 * 
	 * @param cacheRefreshEvent The event describing which caches need to be refreshed
	 * @throws QuaterenCommonException 
	 */
	public void forcedCacheRefresh(CacheRefreshEvent cacheRefreshEvent)
			throws QuaterenCommonException {
		CacheRefreshEvent.EventType type = cacheRefreshEvent.getType();
		// A null type matches none of the branches below, so nothing is refreshed.
		if (type == null) {
			log.error("Cache refresh event type is empty. No cache refresh performed.");
		}

		// Independent ifs: each type triggers only its own system and/or organization refresh, and
		// an unlisted type refreshes nothing.
		if (type == CacheRefreshEvent.EventType.SYSTEM) {
			refreshSystemCache();
			log.info("System level cache of this instance is successfully refreshed.");
		}
		if (type == CacheRefreshEvent.EventType.SYSTEM_SCOPE) {
			refreshSystemCache();
			refreshOrgCache(cacheRefreshEvent.getOrgs());
			log.info("System level and Organization level cache of this instance are successfully refreshed.");
		}
		if (type == CacheRefreshEvent.EventType.SYSTEM_SCOPEALL) {
			refreshSystemCache();
			// A null list means all organizations.
			refreshOrgCache(null);
			log.info("System level and All Organizations cache of this instance are successfully refreshed.");
		}
		
		if (type == CacheRefreshEvent.EventType.SCOPE
				|| type == CacheRefreshEvent.EventType.SELECTED_ORG) {
			refreshOrgCache(cacheRefreshEvent.getOrgs());
			log.info("Selected Organizations cache of this instance is successfully refreshed.");
		}	
		
		if (type == CacheRefreshEvent.EventType.SCOPE_ALL) {
			refreshOrgCache(null);
			log.info("All Organizations cache of this instance is successfully refreshed.");
		}
	}

	/**
	 * This method is for refreshing The System Level Caches.
	 *  
	 * @throws QuaterenCommonException
	 */
	private void refreshSystemCache() throws QuaterenCommonException{
		//Only caches whose counter has moved are refreshed.
		final boolean checkCounter = true;
		
		// Refreshes a cache only when the database counter is ahead: local 4, database 5 notifies
		// listeners and stores 5; local 5, database 5 skips.
		List<CacheRefreshObject> dbCacheModuleStateList = readCacheState();
		//Iterating through all the Cache State rows read from the database.
		
		for (Iterator<CacheRefreshObject> iterator = dbCacheModuleStateList.iterator(); iterator.hasNext();) {
			CacheRefreshObject cacheModuleState = iterator.next();
			String cacheName = cacheModuleState.getCacheName();
			int newCounter = cacheModuleState.getCacheCounter();
            // The lock is held across listener callbacks, so updateCacheCounter and other refresh
            // passes wait until the listeners finish.
            synchronized (this) {
                    CacheValuePair currentCache = cacheState.get(cacheName);
                    // A cache row added after this instance started has no listeners here.
                    if (currentCache == null) {
                        continue;
                    }
                    int currentCacheCounter = currentCache.getCacheCounter();
                    log.debug("System level cache : Current cache counter = " + currentCacheCounter + ", New cache counter = " + newCounter);
                    if (checkCounter && (currentCacheCounter >= newCounter)) {
                        log.debug("No change in data for '" + cacheName + "'; " + 
                                "(Cache need not be updated.)  Counter remains at " + 
                                    currentCache.getCacheCounter() + ".");
                    } else {
                        if (!checkCounter)
                            log.debug("Cache refresh for '" + cacheName + "' is requested. This will forcefully refresh the cache, independent of the counter.");
                        else
                            log.debug("Cache changed for '" + cacheName + "'(Counter moved from " + currentCache.getCacheCounter() + " to " + newCounter + ")");
                        List<CacheRefreshListener> systemCacheListeners = currentCache.getSystemListeners();
                        if(!CommonUtil.isEmpty(systemCacheListeners)){
                            for(Iterator<CacheRefreshListener> listenerIterator = systemCacheListeners.iterator();listenerIterator.hasNext();){
                                CacheRefreshListener cacheListener = listenerIterator.next();
                                // An exception from any listener leaves the method before the
                                // counter is stored, so the same change is picked up again on the
                                // next pass.
                                cacheListener.beginCacheRefresh();
                            }
                            //Calling End CacheRefresh in a different loop is done intentionally, in order to
                            //reduce the duration of the time gap during which some listeners are updated while some are not.
                            for(Iterator<CacheRefreshListener> listenerIterator = systemCacheListeners.iterator();listenerIterator.hasNext();){
                                CacheRefreshListener cacheListener = listenerIterator.next();
                                cacheListener.endCacheRefresh();
                            }
                            // The counter advances only after every listener has ended its
                            // refresh.
                            currentCache.setCacheCounter(newCounter);
                            log.debug("System level cache for '" + cacheName + "' is successfully refreshed. New counter is "+ newCounter);
                        } else{
                            // The counter is left unchanged, so listeners registered later still
                            // receive this change on a later pass.
                            log.debug("No system level cache listeners registered for cache module, " + cacheName);                            
                        }
                    }
            }
		}
	}

	/**
	 * This method is for refreshing Organization level caches.
	 * 
	 * @param orgList The org names. Uses 'null' if all orgs.
	 * @throws QuaterenCommonException
	 */
	private void refreshOrgCache(List<String> orgList) throws QuaterenCommonException {
		//While organization refresh, we need not check or reset the cache counter.
		final boolean checkCounter = false;
		
		// Counters are neither compared nor stored here: every organization listener of every
		// known cache is called on each pass.
		List<CacheRefreshObject> dbCacheModuleStateList = readCacheState();
		//Iterating through all the Cache State rows read from the database.

		for (Iterator<CacheRefreshObject> iterator = dbCacheModuleStateList.iterator(); iterator.hasNext();) {
			CacheRefreshObject cacheModuleState = iterator.next();
			String cacheName = cacheModuleState.getCacheName();
			int newCounter = cacheModuleState.getCacheCounter();
            synchronized (this) {
                    CacheValuePair currentCache = cacheState.get(cacheName);
                    // A cache row added after this instance started has no listeners here.
                    if (currentCache == null) {
                        continue;
                    }
                    int currentCacheCounter = currentCache.getCacheCounter();
                    log.debug("Org level cache : Current cache counter = " + currentCacheCounter + ", New cache counter = " + newCounter);
                    if (checkCounter && (currentCacheCounter >= newCounter)) {
                        log.debug("No change in data for '" + cacheName + "'; " + 
                                "(Cache need not be updated.)  Counter remains at " + 
                                    currentCache.getCacheCounter() + ".");
                    } else {
                        if (!checkCounter)
                            log.debug("Org level cache refresh for '" + cacheName + "' is requested. This will forcefully refresh the cache, independent of the counter.");
                        else
                            log.debug("Org level cache changed for '" + cacheName + "'(Counter moved from " + currentCache.getCacheCounter() + " to " + newCounter + ")");
                        List<CacheRefreshListener> orgCacheListeners = currentCache.getOrgListeners();
                        if(!CommonUtil.isEmpty(orgCacheListeners)){
                            for(Iterator<CacheRefreshListener> listenerIterator = orgCacheListeners.iterator();listenerIterator.hasNext();){
                                // Every ORGANIZATION-type listener must implement
                                // CacheRefreshOrgListener, otherwise this cast throws
                                // ClassCastException.
                                CacheRefreshOrgListener cacheListener = (CacheRefreshOrgListener)listenerIterator.next();
                                cacheListener.refreshCache(orgList);
                            }
                            log.debug("Organization cache for '" + cacheName + "' is successfully refreshed for organization(s)" + orgList);
                        } else{
                            log.debug("No organization level cache listeners registered for cache module, " + cacheName);                            
                        }
                    }
            }
		}
	}

	/**
	 * Implementation of a thread which performs scheduled cache refreshes.
	 */
	class MonitoringThread extends Thread {
		MonitoringThread() {
			setName("QuaterenCacheRefresher");
		}

		/**
		 * The first refresh runs as soon as the thread starts, then once per interval; the
		 * interval is re-read each pass, so a config change applies from the next sleep.
		 */
		public void run() {
			while (true) {
				try {
					CacheRefreshEvent event = new CacheRefreshEvent();
					// SYSTEM_SCOPEALL refreshes system caches by counter and all organizations
					// unconditionally.
					event.setType(CacheRefreshEvent.EventType.SYSTEM_SCOPEALL);
					forcedCacheRefresh(event);
					readCacheRefreshInterval();

					//If auto refresh is turned off, sleep once more and stop the thread.
					if (!isAutoRefreshOn()) {
						try {
							Thread.sleep(cacheRefreshInterval);
						} catch (InterruptedException e) {
							return;
						}
						return;
					}

					try {
						Thread.sleep(cacheRefreshInterval);
					} catch (InterruptedException e) {
						return;
					}
				} catch (Throwable t) {
					// A failed pass is logged and retried after one interval instead of ending the
					// thread; an interrupt during any sleep ends it.
					log.error("Scheduled cache refresh failed.", t);
					try {
						Thread.sleep(cacheRefreshInterval);
					} catch (InterruptedException e1) {
						return;
					}
				}
			}
		}
	}
	private MonitoringThread monitoringThread;
	private static CacheRefresher self;
	/**
	 * 
	 * @param cacheName The Cache key name for which the refresh is expected (eg:"AAC_AccountType")
	 * @param cacheCounter The counter value.
	 */
    public synchronized void updateCacheCounter(String cacheName, int cacheCounter){
        CacheValuePair currentCache = getCache(cacheName);
        log.debug("Received request from the Current Admin Instance: Cache changed for '" + cacheName + "'(Counter moved from " + currentCache.getCacheCounter() + " to " + cacheCounter + ")");
        currentCache.setCacheCounter(cacheCounter);
    }
    
    /**
     * Only names loaded at startup are valid; any other name, including null, throws
     * IllegalArgumentException.
     */
    private CacheValuePair getCache(String cacheName){
	    CacheValuePair currentCache = cacheState.get(cacheName);
	    if (currentCache == null) {
	        log.error("Internal error: Unknown cache: '" + cacheName + "'");
	        throw new IllegalArgumentException("Internal Error: Unknown cache: '" + cacheName + "'");
	    }
	    return currentCache;
	}
}
