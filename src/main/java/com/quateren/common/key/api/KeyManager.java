/*
 * Contract for a cache of organization and global keys: looking up the current global key, a key
 * by sequence id or the organization map, inserting keys, changing key status, and exposing the
 * listeners that keep the cache refreshed.
 */
package com.quateren.common.key.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.key.impl.KeyInfo;

import java.util.List;
import java.util.Map;

public interface KeyManager {

	/**
	 * Module name that the implementation's refresh listeners report and that its cache counter
	 * uses on every insert or status change.
	 */
	public static final String KEY_CONFIG_CACHE_MODULE = "CMN.KeyConfigCache";
	
	public KeyInfo getGlobalKey();
	public KeyInfo getKey(int seqId);
	public void insertKey(String orgName, KeyInfo key, boolean isReferGlobal) throws QuaterenCommonException;
	public void insertGlobalKey(String keyLabel, String storage) throws QuaterenCommonException;
	public void insertKey(String orgName, String keyLabel, String storage, boolean isReferGlobal) throws QuaterenCommonException;
	public void updateKeyStatusForOrg(String orgName, String status) throws QuaterenCommonException;
	public void updateKeyStatusForSeqId(int seqId) throws QuaterenCommonException;
	public List<CacheRefreshListener> getCacheListeners();
	public Map<String,List<KeyInfo>> getOrgKeyMap();
	
}
