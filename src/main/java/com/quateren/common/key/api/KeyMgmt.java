/*
 * Process-wide singleton that lazily creates one KeyManagerImpl and, in initialize(), hands that
 * manager's refresh listeners to the CacheRefresher so cache refreshes reach the key cache.
 */
package com.quateren.common.key.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.cache.CacheRefresher;
import com.quateren.common.key.impl.KeyManagerImpl;

import java.util.List;

public class KeyMgmt {
	private static KeyMgmt instance;
	private KeyManager keyManager;

	public static synchronized KeyMgmt getInstance() throws QuaterenCommonException {
		if (instance == null) {
			instance = new KeyMgmt();
		}
		return instance;
	}

	public synchronized  KeyManager getKeyManager() throws QuaterenCommonException {
		// Constructing KeyManagerImpl loads the whole key cache from the database, so the first
		// call here can throw.
		if (keyManager == null)
			keyManager = new KeyManagerImpl();
		return keyManager;
	}

	public void initialize() throws QuaterenCommonException {
		List<CacheRefreshListener> cacheListeners = getKeyManager().getCacheListeners();
		CacheRefresher.getInstance().addListener(cacheListeners);
	}
}
