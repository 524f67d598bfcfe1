/*
 * Callback contract for one named cache: its type selects system or organization refresh, and
 * begin/end bracket a system refresh.
 */
package com.quateren.common.cache;

import com.quateren.common.api.QuaterenCommonException;

public interface CacheRefreshListener {
	
	public enum ListenerType {SYSTEM, ORGANIZATION};
	public ListenerType getType();
	public String getCacheName();
	
	public void beginCacheRefresh() throws QuaterenCommonException;
	public void endCacheRefresh() throws QuaterenCommonException;
}
