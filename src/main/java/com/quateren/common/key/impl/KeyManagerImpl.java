package com.quateren.common.key.impl;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.cache.CacheRefreshOrgListener;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.QuaterenCryptoUtil;
import com.quateren.common.key.KeyConstants;
import com.quateren.common.key.api.KeyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class KeyManagerImpl.
 */
public class KeyManagerImpl implements KeyManager
{	
	/** The Constant logger. */
	private static  Logger  logger= LogManager.getLogger(KeyManagerImpl.class);

	/** List of listeners that registers with the refresh infra. */
	private List<CacheRefreshListener> cacheListeners = new ArrayList<CacheRefreshListener>();

	/** Used to make the cache threadsafe */
	private static ReentrantReadWriteLock keyCacheLock = new ReentrantReadWriteLock(true); // true for fair lock

	/** The cache listeners. */
	private KeyManagerSystemCacheListener keyManagerSystemCacheListener;
	/**
	 * init() creates both listeners together, so a null in either means this instance has not
	 * loaded yet.
	 */
	private KeyManagerOrgCacheListener keyManagerOrgCacheListener;

	/**
	 * The temp fields are built first and then assigned to the live fields, so the live caches are
	 * replaced whole rather than filled in place.
	 */
	private List<KeyInfo> tempSystemKeyCache = null;
	
	/** Cache object which holds the entire key configuration. */
	private List<KeyInfo> systemKeyCache = null;
	
	/**
	 * Also filled by beginCacheRefresh and published by endCacheRefresh.
	 */
	private List<KeyInfo> tempGlobalKeys = null;
	
	/** Cache object which contains the global keys. */
	private List<KeyInfo> globalKeys = null;
	
	private Map<Integer,KeyInfo> tempSeqIdKeyMap = null;
	
	/**
	 * Maps seqId to the same KeyInfo objects held in globalKeys or orgKeyMap, so a change made
	 * through one shows in the other.
	 */
	private Map<Integer,KeyInfo> seqIdKeyMap = null;
	
	private Map<String,List<KeyInfo>> tempOrgKeyMap = null;
	
	/** Cache object which contains the organization to key map. */
	private Map<String,List<KeyInfo>> orgKeyMap = null;
	/**
	 * Initializes the Key Manager. It creates the cache listeners and loads the cache.
	 * 
	 * @throws QuaterenCommonException the exception
	 */
	private void init() throws QuaterenCommonException {
		
		logger.debug("Initializing KeyManager ...");	
		
		// Locks on the Class object, which every KeyManagerImpl shares, so concurrent
		// constructions load one at a time. The null check covers only this instance's fields.
		synchronized (getClass()) {
			if ((keyManagerSystemCacheListener == null) || 
											 (keyManagerOrgCacheListener == null)) {
				keyManagerSystemCacheListener = new KeyManagerSystemCacheListener();
				keyManagerOrgCacheListener = new KeyManagerOrgCacheListener();
				cacheListeners.add(keyManagerSystemCacheListener);
				cacheListeners.add(keyManagerOrgCacheListener);
				checkCache();
			}
		}
	}

	/**
	 * If the systemKey cache is not yet initialized, it loads the cache.
	 *
	 * @throws QuaterenCommonException the exception
	 */
	private void checkCache() throws QuaterenCommonException {

		// If fillTempCache throws, the swap is not reached and the exception leaves the
		// constructor. If listAllKeys returns null, the swap does nothing and the caches stay
		// null.
		if (systemKeyCache == null) {
			fillTempCache();
			swapCachePointers();
		} 
		
	}
	
	/**
	 * Instantiates a new key manager.
	 *
	 * @throws QuaterenCommonException the exception
	 */
	public KeyManagerImpl() throws QuaterenCommonException
	{
		init();
	}


	/**
	 * Gets the cache listeners.
	 *
	 * @return the cache listeners
	 */

	public List<CacheRefreshListener> getCacheListeners() {
		// Returns the live list, not a copy.
		return cacheListeners;
	}
	
    
	/**
	 * Used to insert global key, used internally
	 *
	 * @param keyLabel the key label
	 * @param storage the storage
	 * @throws QuaterenCommonException the exception
	 */
	public void insertGlobalKey(String keyLabel, String storage) throws QuaterenCommonException {
		// OrgConfigManager.GLOBAL_ORG_NAME marks global keys. updateCache, fillTempCache and the
		// listeners match the same constant.
		KeyInfo globalKey = new KeyInfo(OrgConfigManager.GLOBAL_ORG_NAME, keyLabel, storage);
		// The database insert comes first, so a failure there leaves the cache untouched. The
		// cache then indexes the key by its seqId after this call.
		KeyService.getInstance().insertKey(globalKey);
		updateCache(OrgConfigManager.GLOBAL_ORG_NAME, globalKey, Operation.INSERT);
	}
	
	public void insertKey(String orgName, KeyInfo key, boolean isReferGlobal) throws QuaterenCommonException
	{
		/*
		 * If the org key has to refer global key then
		 * Get the current global key
		 * Save the seq id in parent id
		 * AND set keylabel,storage,type,keysize as null 
		 */
		if(isReferGlobal) {
			// A missing global key fails here, before any database write. The caller's KeyInfo is
			// then changed in place.
			KeyInfo currentGlobalKey = getGlobalKey();
			if(currentGlobalKey == null) 
				throw new QuaterenCommonException(CommonErrorCode.GLOBAL_KEY_NOT_FOUND);
			int seqId = currentGlobalKey.getSeqId();
			key.setKeyLabelValue(null);
			key.setParentId(seqId);
			key.setStorage(null);
			key.setType(null);
			key.setKeySize(null);
		}
		KeyService.getInstance().insertKey(key);
		updateCache(orgName, key, Operation.INSERT);
	}

	public void insertKey(String orgName, String keyLabel, String storage, boolean isReferGlobal) throws QuaterenCommonException
	{
		// A label is required unless the key refers to the global key. storage may be null either
		// way.
		if(keyLabel == null && !isReferGlobal)
			throw new QuaterenCommonException(CommonErrorCode.INVALID_INPUT_PARAM,new String[]{"keylabel"});
		
		KeyInfo key = null;
		
		if(isReferGlobal) {
			key = new KeyInfo();
			key.setOrgName(orgName);
			KeyInfo currentGlobalKey = getGlobalKey();
			if(currentGlobalKey == null) 
				throw new QuaterenCommonException(CommonErrorCode.GLOBAL_KEY_NOT_FOUND);
			int seqId = currentGlobalKey.getSeqId();
			key.setParentId(seqId);
			key.setKeyLabelValue(null);
			key.setStorage(null);
			key.setType(null);
			key.setKeySize(null);
		} else 
			key = new KeyInfo(orgName, keyLabel, storage);
		
		KeyService.getInstance().insertKey(key);
		updateCache(orgName, key, Operation.INSERT);
	}
	
	public KeyInfo getGlobalKey(){
		// Returns null when no global key is cached. The insert methods turn that null into
		// GLOBAL_KEY_NOT_FOUND.
		try {
			keyCacheLock.writeLock().lock();
			if((globalKeys==null)||(globalKeys.size()==0))
				return null;
			else {
				// Sorts the cached list in place with KeyVersionComparator, under the write lock
				// as the cache writers do, and treats the first entry as current, the same choice
				// decryptAllKeys makes.
				if(globalKeys.size()>1)
					Collections.sort(globalKeys, new KeyVersionComparator());
				return globalKeys.get(0);
			}
		} finally {
			keyCacheLock.writeLock().unlock();
		}
	}
	 
	public KeyInfo getKey(int seqId){
		// Returns null for an unknown seqId.
		return seqIdKeyMap.get(seqId);
	}
	
	/**
	 * Only INSERT changes the global and org lists in updateCache. Any operation re-indexes the
	 * key in seqIdKeyMap.
	 */
	private enum Operation {
		INSERT,
		UPDATE,
		DELETE
	}
	
	/**
	 * This method is responsible for updating the keys cache.
	 * Normally once insert operation is done.
	 * This method is thread safe
	 */ 
	private void updateCache(String orgName, KeyInfo key, Operation operation) throws QuaterenCommonException {
		// The counter is bumped before the lock is taken. If it throws, the cache is not changed.
		CacheRefreshService.getInstance().updateCacheCounter(KEY_CONFIG_CACHE_MODULE, true);
		try {
			keyCacheLock.writeLock().lock();
			if(seqIdKeyMap == null) {
				seqIdKeyMap = new HashMap<Integer,KeyInfo>();
			}
			// A key with the same seqId as a cached one replaces that entry.
			seqIdKeyMap.put(new Integer(key.getSeqId()),key);
			
			if(OrgConfigManager.GLOBAL_ORG_NAME.equals(orgName)){
				if(Operation.INSERT.compareTo(operation) == 0) {
					if(globalKeys == null)
						globalKeys = new ArrayList<KeyInfo>();
					globalKeys.add(key);	
				}
			} else {
				if(Operation.INSERT.compareTo(operation) == 0) {
					if(orgKeyMap == null)
						orgKeyMap = new HashMap<String,List<KeyInfo>>();
					// An org's list is created when its first key is cached.
					List<KeyInfo> orgKeys = orgKeyMap.get(orgName);
					if(orgKeys == null) {
						orgKeys = new ArrayList<KeyInfo>();
						orgKeyMap.put(orgName, orgKeys);
					}
					orgKeys.add(key);
				}
			}
		} finally {
			keyCacheLock.writeLock().unlock();
		}
	}
	
	/**
	 * This method is responsible for updating the keys cache.
	 * Normally once updateKeyStatusForOrg operation is done.
	 * This method is thread safe
	 */ 
	private void updateCachedKeyState(String orgName, String state) throws QuaterenCommonException {
		CacheRefreshService.getInstance().updateCacheCounter(KEY_CONFIG_CACHE_MODULE, true);
		try {
			keyCacheLock.writeLock().lock();
			if(seqIdKeyMap == null) {
				seqIdKeyMap = new HashMap<Integer,KeyInfo>();
			}
			
			// For an org with no cached keys this returns without change, though the caller has
			// already updated the database.
			List<KeyInfo> orgKeys = (orgKeyMap == null) ? null : orgKeyMap.get(orgName);
			if(orgKeys == null) {
				return;
			}			
			
			Iterator<KeyInfo> it = orgKeys.iterator();
			while(it.hasNext()) {
				KeyInfo key = it.next();
				// Changes the cached objects in place, so anyone holding these references sees the
				// new state.
				key.setState(state);
				seqIdKeyMap.put(new Integer(key.getSeqId()),key);
			}
			
		} finally {
			keyCacheLock.writeLock().unlock();
		}
	}
	
	/**
	 * Method for filling out the temporary cache. First, the systemKey cache is filled out by calling
	 * the key service to get all keys. If this is filled out, then the org level map and the classic caches
	 * are filled out with this data.
	 * @throws QuaterenCommonException the quateren common exception
	 */
	private void fillTempCache() throws QuaterenCommonException {

		try {
			// One call loads every key, global and org.
			tempSystemKeyCache = KeyService.getInstance().listAllKeys();
			
			if (tempSystemKeyCache != null)
			{
			    
			    tempOrgKeyMap = new HashMap<String, List<KeyInfo>>();
				tempGlobalKeys = new ArrayList<KeyInfo>();
				tempSeqIdKeyMap = new HashMap<Integer,KeyInfo>();
				// Accept keys into the cache.
				Iterator<KeyInfo> iter = tempSystemKeyCache.iterator();
			    while(iter.hasNext())
				{
					KeyInfo key = iter.next();
					// If seqIds repeat, the later key wins.
					tempSeqIdKeyMap.put(key.getSeqId(),key);
					String orgName = key.getOrgName();
				
					// Global keys go only to tempGlobalKeys. Every other org name, null included,
					// gets its own list.
					if(OrgConfigManager.GLOBAL_ORG_NAME.equals(orgName))
					{
						tempGlobalKeys.add(key);
					}
					else
					{
						List orgKeyList = tempOrgKeyMap.get(orgName);

						if(orgKeyList ==  null)
						{
							orgKeyList = new ArrayList<KeyInfo>();
						    tempOrgKeyMap.put(key.getOrgName(), orgKeyList);
						}

						orgKeyList.add(key);
					}
				}
				// Labels are decrypted in place before the swap publishes them. With no global
				// key, org labels stay encrypted.
				decryptAllKeys();
			} 

		} catch(QuaterenCommonException e) {	
		    // Clearing this makes the following swapCachePointers a no-op, so the previous caches
		    // remain.
		    tempSystemKeyCache = null;
			logger.error(e.getErrorCode(), e);
			throw e;
		}

	}

	/**
	 * Method for swapping the cache pointers of temporary cache and the classic cache. If all objects were
	 * obtained correctly, swap the pointers for a complete and updated cache.
	 */
	private void swapCachePointers() {
		
		// Publishes only after a successful load. Otherwise the previous live caches stay as they
		// were.
		if (tempSystemKeyCache != null) {
			systemKeyCache = tempSystemKeyCache;
			orgKeyMap = tempOrgKeyMap;
			seqIdKeyMap = tempSeqIdKeyMap;
			globalKeys = tempGlobalKeys;
		}

	}

	
    /**
     * Decrypts the key label value which is encrypted and base64 encoded
     * and converts it into plain text with the given global key
     * 
     * @param key
     * @param plainGlobalKey
     * @throws QuaterenCryptoException
     */
	private void decrypt(KeyInfo key, KeyInfo plainGlobalKey) throws QuaterenCryptoException {
		// A null label, as on keys that refer to the global key, stays null without a decrypt
		// call.
		String encB64KeyLabel = key.getKeyLabelValue();
		
		String plainKeyLabel = null; 
		if (encB64KeyLabel != null) {
			plainKeyLabel = QuaterenCryptoUtil.getInstance().decryptB64UsingGlobalKey(encB64KeyLabel, plainGlobalKey);
		}
		
		key.setKeyLabelValue(plainKeyLabel);
	}
    /**
     * Decrypts a list of keys belonging to one or more organizations.
     * 
     * @param keys
     * @param plainGlobalKey
     * @throws QuaterenCryptoException
     */
	private void decryptOrganizationKeys(List<KeyInfo> keys, KeyInfo plainGlobalKey) throws QuaterenCryptoException {
		// Decrypts in place, so the list passed in ends up holding plain labels.
		Iterator<KeyInfo> iter = keys.iterator();
		while(iter.hasNext()) {
			KeyInfo key = iter.next();
			decrypt(key, plainGlobalKey);
		}
	}
	
	
	
	/**
	 * Listener which interacts with the refresh infra before and after the cache is refreshed. 
	 */
	class KeyManagerSystemCacheListener implements CacheRefreshListener {
		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#getCacheName()
		 */
		public String getCacheName() {
			// Both listeners share this name; getType tells the system phase from the org phase.
			return KEY_CONFIG_CACHE_MODULE;
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#getType()
		 */
		public ListenerType getType() {
			return ListenerType.SYSTEM;
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#beginCacheRefresh()
		 */
		public void beginCacheRefresh() throws QuaterenCommonException {
			logger.debug("Received request for begin cache refresh...");
			List<String> globalOrg = new ArrayList<String>();
			globalOrg.add(OrgConfigManager.GLOBAL_ORG_NAME);
			// Reloads only global keys and decrypts them with the secret key. Org keys are not
			// touched here.
			tempGlobalKeys = KeyService.getInstance().listKeysForOrgs(globalOrg);
			decryptGlobalKeys();
			logger.debug("Request for begin cache refresh successfull.");
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#endCacheRefresh()
		 */
		public synchronized void endCacheRefresh() throws QuaterenCommonException {
			logger.debug("Received request for end cache refresh...");
			try {
				keyCacheLock.writeLock().lock();
				// Keeps the previous global list if beginCacheRefresh produced none.
				if(tempGlobalKeys != null)
					globalKeys = tempGlobalKeys;
				
				// Global keys that are no longer present stay in seqIdKeyMap. New ones overwrite
				// by seqId.
				Iterator<KeyInfo> it = globalKeys.iterator();
				while(it.hasNext()) {
					KeyInfo key = it.next();
					seqIdKeyMap.put(new Integer(key.getSeqId()),key);
				}
			} finally {
				keyCacheLock.writeLock().unlock();
			}
			logger.debug("Request for end cache refresh successfull.");
		}

	}
	
	/**
	 * Listener which interacts with the refresh infra before and after the cache is refreshed. 
	 */
	class KeyManagerOrgCacheListener implements CacheRefreshOrgListener {

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#beginCacheRefresh()
		 */
		public void beginCacheRefresh() throws QuaterenCommonException {
		}
		
		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#endCacheRefresh()
		 */
		public synchronized void endCacheRefresh() throws QuaterenCommonException {
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#getCacheName()
		 */
		public String getCacheName() {
			return KEY_CONFIG_CACHE_MODULE;
		}
		
		/**
		 * Removes the global org key info from the list.
		 * 
		 * @param encryptedKeyList
		 */
		private void removeGlobalOrgKey(List<KeyInfo> encryptedKeyList) {
			// Removes through the iterator, so the list must be modifiable.
			Iterator<KeyInfo> iter = encryptedKeyList.iterator();
			while(iter.hasNext()) {
				KeyInfo key = iter.next();
				if(OrgConfigManager.GLOBAL_ORG_NAME.equals(key.getOrgName())){
					iter.remove();
				}
			}
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshOrgListener#refreshCache(java.util.List)
		 */
		public void refreshCache(List<String> orgList) throws QuaterenCommonException {
			logger.debug("Received request for cache refresh of keys...");
			// A null or empty list is still passed on to the service.
			if((orgList == null) || (orgList.size() == 0)) {
				logger.debug("Organization list is null or empty. Fetching key list of all organizations except Global Organization.");
			}
			List<KeyInfo> encryptedKeyList = KeyService.getInstance().listKeysForOrgs(orgList);
			// Returns before touching the cache, so orgs whose keys are all gone keep their old
			// cached lists.
			if((encryptedKeyList ==  null )|| (encryptedKeyList.size() == 0)) {
				logger.debug("No organization key labels found.");
				return;
			}
			
			/*
			 * If the encrypted method returns global org 
			 * keys then this can cause issues. So remove them.
			 */
			removeGlobalOrgKey(encryptedKeyList);
			
			// Decrypts with the currently cached global key, which is null when none is loaded.
			decryptOrganizationKeys(encryptedKeyList, getGlobalKey());
			
			// Grouping is done outside the lock, so the write lock is held only for putAll.
			Map<String, List<KeyInfo>> refreshedOrgKeyMap = new HashMap<String, List<KeyInfo>>();
			Iterator<KeyInfo> iter = encryptedKeyList.iterator();
			while(iter.hasNext()) {
				KeyInfo key = iter.next();
				List<KeyInfo> orgKeyList = refreshedOrgKeyMap.get(key.getOrgName());

				if(orgKeyList ==  null) {
					orgKeyList = new ArrayList<KeyInfo>();
					refreshedOrgKeyMap.put(key.getOrgName(), orgKeyList);
				}

				orgKeyList.add(key);
			}
			
			try {
				keyCacheLock.writeLock().lock();
				// Replaces the whole list of each refreshed org. Orgs absent from the result keep
				// their cached lists.
				orgKeyMap.putAll(refreshedOrgKeyMap);
				// seqIdKeyMap holds the same objects as orgKeyMap, so the new ones replace them there too.
				for (KeyInfo key : encryptedKeyList) {
					seqIdKeyMap.put(new Integer(key.getSeqId()),key);
				}
			}finally {
				keyCacheLock.writeLock().unlock();
			}
			
			logger.debug("Request for cache refresh of keys successfull.");
		}

		/* (non-Javadoc)
		 * @see com.quateren.common.cache.CacheRefreshListener#getType()
		 */
		public ListenerType getType() {
			return ListenerType.ORGANIZATION;
		}

	}
	
	
	/**
	 * Decrypts the global key labels stored in tempGlobalKeys list
	 * @throws QuaterenCryptoException
	 */
	private void decryptGlobalKeys() throws QuaterenCryptoException {
		logger.debug("Decrypting global key labels with secret key...");
		// Labels are replaced in place. A failure partway leaves the list partly decrypted.
		Iterator<KeyInfo> it = tempGlobalKeys.iterator();
		while(it.hasNext()) {
			KeyInfo globalKey = it.next();
			String plainKeyLabel = QuaterenCryptoUtil.getInstance().decryptGlobalKeyLabel(globalKey.getKeyLabelValue());
			globalKey.setKeyLabelValue(plainKeyLabel);
		}
		logger.debug("Global keylabel decrypted successfully.");
	}
	
	/**
	 * Decrypts all the keys from temp related variables
	 * First decrypts the global key labels using the secret key
	 * And with the current global key label decrypts all the org keylabels
	 * @throws QuaterenCryptoException
	 */
	private void decryptAllKeys() throws QuaterenCryptoException {
		// Without global keys, org labels are cached still encrypted.
		if((tempGlobalKeys == null) || (tempGlobalKeys.size() == 0)) {
			logger.debug("No global key label found.");
			return; //No global key label found. So return
		}
		
		//Decrypt the global key label using the secretkey
		decryptGlobalKeys();
		
		// Uses the same ordering as getGlobalKey, so the key used here is the one getGlobalKey
		// later returns.
		if(tempGlobalKeys.size()>1) //If more than one sort the global keys 
			Collections.sort(tempGlobalKeys, new KeyVersionComparator());
		KeyInfo tempCurrentGlobalKey = tempGlobalKeys.get(0);
		
		logger.debug("Decrypting org keylabels using the current global key label...");
		//Now using this above decrypted global key label decrypt the org keys
		if(tempOrgKeyMap!=null) {
			Collection keysCollection = tempOrgKeyMap.values();
			Iterator iter = keysCollection.iterator();
			while (iter.hasNext()) {
				List keysOfAnOrg = (List)iter.next();
				decryptOrganizationKeys(keysOfAnOrg, tempCurrentGlobalKey);
			}
		}
		
		logger.debug("Successfully decrypted org key labels with current global key label.");
	}

	
	/**
	 * Returns the live map, so changes made by callers alter the cache.
	 */
	public Map<String, List<KeyInfo>> getOrgKeyMap() {
		return orgKeyMap;
	}
	
	/**
	 * Method to update key status for a given orgName
	 * <p>
	 * If orgName or keyStatus is null then throws QuaterenCommonException  
	 */
	public void updateKeyStatusForOrg(String orgName, String keyStatus) throws QuaterenCommonException {
		// Nulls are rejected before trimming. Both values are trimmed and uppercased, e.g. " org1
		// " becomes "ORG1", for the database and the cache lookup alike.
		if((orgName == null) || (keyStatus == null)) {
			throw new QuaterenCommonException(CommonErrorCode.MISSING_INPUT_PARAM,
					new String[] {"Organization name or the key status is missing."});
		}
		
		orgName = orgName.trim().toUpperCase();
		keyStatus = keyStatus.trim().toUpperCase();
		
		// The database is updated first, then the cached key states.
		KeyService.getInstance().updateKeyStatusForOrg(orgName,keyStatus);
		updateCachedKeyState(orgName,keyStatus);		
	}
	
	/**
	 * Method to update the key status for a given sequence Id.
	 */
	public void updateKeyStatusForSeqId(int seqId) throws QuaterenCommonException {
		// The database is updated first, then the cached key, which keeps its place in the lists.
		KeyService.getInstance().updateKeyStatusForSeqId(seqId);
		KeyInfo key = getKey(seqId);
		if (key != null) {
			key.setState(KeyConstants.KeyState.INACTIVE.toString());
			updateCache(key.getOrgName(), key, Operation.UPDATE);
		}
	}
}
