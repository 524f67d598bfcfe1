/*
 * Adds an organization refresh; CacheRefresher passes null when all organizations are meant.
 */
package com.quateren.common.cache;

import com.quateren.common.api.QuaterenCommonException;

import java.util.List;

public interface CacheRefreshOrgListener extends CacheRefreshListener {

	public void refreshCache(List<String> orgNames) throws QuaterenCommonException;
}
