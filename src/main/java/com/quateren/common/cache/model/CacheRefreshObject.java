/*
 * Plain holder pairing a cache name with an integer counter, read and written through unchecked
 * getters and setters.
 */
package com.quateren.common.cache.model;

public class CacheRefreshObject {

	
	String cacheName;
	
	int cacheCounter;

	public int getCacheCounter() {
		return cacheCounter;
	}

	public void setCacheCounter(int cacheCounter) {
		this.cacheCounter = cacheCounter;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
}
