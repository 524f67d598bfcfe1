/*
 * Keeps an in-memory cache of configuration entries, keyed by organization name and then config
 * name, loaded from OrgConfigService, and serves lookups that fall back to the global
 * organization's entries. The first construction loads rows into a staging table and publishes it
 * through the system listener's endCacheRefresh. Later, the system listener reloads the global
 * organization and the organization listener reloads a given list of organizations, each merging
 * into the shared static table. Writes go through a database transaction, after which updateCache
 * patches the one affected entry from the database. A fair read/write lock guards the shared
 * table, and the crypto global key label is stored encrypted but cached decrypted.
 */
package com.quateren.common.config.impl;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.DateUtil;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.cache.CacheRefreshOrgListener;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.impl.db.OrgConfigService;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.config.model.OrgConfigParam;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.QuaterenCryptoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All cache state and the lock are static, so every instance reads and writes the same table.
 */
public class OrgConfigManagerImpl implements OrgConfigManager {

    private static Logger logger = LogManager.getLogger(OrgConfigManagerImpl.class);

    /**
     * Live cache: organization name to a table of config name to ConfigDetails. It stays null
     * until checkCache publishes the first load, and the lookup and update methods dereference it
     * without a null check.
     */
    private static Hashtable<String, Hashtable<String, ConfigDetails>> orgConfigMap;

    /**
     * Staging table filled by checkCache or beginCacheRefresh and merged in by endCacheRefresh.
     * beginCacheRefresh sets it to null after a failed load, so a following endCacheRefresh
     * changes nothing.
     */
    private static Hashtable<String, Hashtable<String, ConfigDetails>> tempOrgConfigMap;

    /**
     * Exposed through getCacheRefreshListeners; init adds the two listeners only while the static
     * system listener is still null.
     */
    private List<CacheRefreshListener> cacheRefreshListeners = new ArrayList<CacheRefreshListener>();

    /**
     * Static, so the null check in init makes listener creation and the first load happen once for
     * the class.
     */
    private static OrgConfigCacheRefreshSystemListener cacheRefreshSystemListener;

    private static OrgConfigCacheRefreshOrgListener cacheRefreshOrgListener;

    /**
     * Fair mode (true) hands the lock out in roughly arrival order, so a steady stream of readers
     * cannot hold off a merge indefinitely.
     */
    private static ReentrantReadWriteLock orgConfigCacheLock = new ReentrantReadWriteLock(true);
    
    /**
     * Name reported by both listeners and passed to updateCacheCounter.
     */
    private static final String ORG_CONFIG_CACHE = "CMN.OrgConfigCache";

    public OrgConfigManagerImpl() throws QuaterenCommonException {
        init();
    }
    

    private void init() throws QuaterenCommonException {
        // Locks on the runtime class so two constructors running at once cannot both see a null
        // listener and load the cache twice.
        synchronized (getClass()) {
            if (cacheRefreshSystemListener == null) {
                logger.debug("Initializing Cache Refresh Listener for organization configuration cache...");

                cacheRefreshSystemListener = new OrgConfigCacheRefreshSystemListener();
                cacheRefreshOrgListener = new OrgConfigCacheRefreshOrgListener();
                cacheRefreshListeners.add(cacheRefreshSystemListener);
                cacheRefreshListeners.add(cacheRefreshOrgListener);
                // The first load runs while the class lock is still held, so a concurrent
                // constructor waits until it has finished or thrown.
                checkCache();
            }
        }
    }

    private void checkCache() throws QuaterenCommonException {
        if (orgConfigMap == null) {
            tempOrgConfigMap = new Hashtable<String, Hashtable<String, ConfigDetails>>();
            // Loads with a null organization list, whereas the listeners pass a named list, then
            // publishes through the system listener so the first load takes the same write-locked
            // path as later refreshes.
            fillTemporaryMap(tempOrgConfigMap, null);
            cacheRefreshSystemListener.endCacheRefresh();
            // Guards against publishing leaving the cache unset, which would make every later
            // lookup dereference null.
            if (orgConfigMap == null) {
                logger.error("Database error occured");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
            }// end of if
        }// end of if
    }// end of method

    // Map < orgName >
    //     < Map <configName ,ConfigDetails > >
    // > 
    private synchronized void fillTemporaryMap(
                        Hashtable<String, Hashtable<String, ConfigDetails>> tmpOrgConfigMap,
                        List<String> orgList) throws QuaterenCommonException {
        // Parameter rows are read first to build each entry's key-value map, then state rows add
        // dates and the refer-global flag. An entry with parameters but no state row has no dates;
        // one with a state row but no parameters keeps a null map. The method is synchronized on
        // the manager instance whose init created the listeners, so the initial load and the
        // listener loads run one at a time.
        OrgConfigService orgConfigService = OrgConfigService.getInstance();

        // Both queries receive the same organization list.
        List<ConfigDetails> allOrgConfigState = orgConfigService.listAllOrgConfigState(orgList);

        List<OrgConfigParam> allOrgConfigParams = orgConfigService.listAllOrgConfigParams(orgList);

        // A null parameter list is skipped, so entries then come only from state rows.
        if (allOrgConfigParams != null) {
            Hashtable<String, ConfigDetails> configNameDetailsMap;

            Iterator<OrgConfigParam> iterator = allOrgConfigParams.iterator();

            while (iterator.hasNext()) {
                ConfigDetails configDetails = null;

                OrgConfigParam dbOrgConfigParam = iterator.next();

                String dbOrgName = dbOrgConfigParam.getOrgName();

                // Entries are created the first time an organization or config name is seen, so
                // rows for one config may arrive in any order and still land in one ConfigDetails.
                configNameDetailsMap = tmpOrgConfigMap.get(dbOrgName);

                if (configNameDetailsMap == null) {
                    configNameDetailsMap = new Hashtable<String, ConfigDetails>();
                    tmpOrgConfigMap.put(dbOrgName, configNameDetailsMap);
                }

                String configName = dbOrgConfigParam.getConfigName();

                configDetails = configNameDetailsMap.get(configName);
                if (configDetails == null) {
                    configDetails = new ConfigDetails();

                    configDetails.setOrgName(dbOrgName);
                    configDetails.setConfigName(configName);

                    configNameDetailsMap.put(configName, configDetails);
                }

                // Set parameters
                HashMap<String, String> configKeyValueMap = configDetails.getConfigKeyValueMap();
                if (configKeyValueMap == null) {
                    configKeyValueMap = new HashMap<String, String>();
                    configDetails.setConfigKeyValueMap(configKeyValueMap);
                }

                String configKey = dbOrgConfigParam.getConfigKey();

                String configValue = dbOrgConfigParam.getConfigValue();

                // The global key label is stored encrypted; keep it in plain form in the cache
                if (CommonConfigMgmt.CONFIG_PATH_CRYPTO.equals(configName)
                                	&& CommonConfigMgmt.CONFIG_KEY_CRYPTO.equals(configKey)) {
                    String encB64GlobalKeyLabel = configValue;
    
                    // A blank stored label aborts the whole load rather than caching an empty key
                    // label.
                    if (StringUtils.isBlank(encB64GlobalKeyLabel)) {
                        logger.error("Global key label not found.");
                        throw new QuaterenCryptoException(CommonErrorCode.GLOBAL_KEY_NOT_FOUND);
                    }
    
                    // Decrypted so cache readers get the plain label; createCryptoConfig stores it
                    // encrypted.
                    configValue = getPlainGlobalKeyLabel(encB64GlobalKeyLabel);
                }    

                // A repeated key for the same config overwrites the earlier value, so the last row
                // read wins.
                configKeyValueMap.put(configKey, configValue);

            }
        }

        // Runs after the parameter pass so state attributes land on entries it created, or on new
        // entries with no key-value map when a config has only a state row.
        Iterator<ConfigDetails> iterator = allOrgConfigState.iterator();
        while (iterator.hasNext()) {
            ConfigDetails configDetails = null;

            ConfigDetails dbOrgConfigState = iterator.next();

            // get the orgName map
            Hashtable<String, ConfigDetails> configNameDetailsMap = tmpOrgConfigMap
                            .get(dbOrgConfigState.getOrgName());

            if (configNameDetailsMap == null) {
                configNameDetailsMap = new Hashtable<String, ConfigDetails>();
                tmpOrgConfigMap.put(dbOrgConfigState.getOrgName(), configNameDetailsMap);

            }

            // get the config name details object
            configDetails = configNameDetailsMap.get(dbOrgConfigState.getConfigName());

            // if not found create it
            if (configDetails == null) {
                configDetails = new ConfigDetails();
                configDetails.setConfigName(dbOrgConfigState.getConfigName());
                configDetails.setOrgName(dbOrgConfigState.getOrgName());
                configNameDetailsMap.put(dbOrgConfigState.getConfigName(), configDetails);
            }// end if

            // Set state attributes
            configDetails.setDateCreated(dbOrgConfigState.getDateCreated());
            configDetails.setDateModified(dbOrgConfigState.getDateModified());
            configDetails.setReferGlobal(dbOrgConfigState.getReferGlobal());

        }

    }

    /**
     * System-wide refresh: beginCacheRefresh reloads the global organization into the staging
     * table and endCacheRefresh merges it into the live cache, so the two must be called in that
     * order.
     */
    class OrgConfigCacheRefreshSystemListener implements CacheRefreshListener {

        public void beginCacheRefresh() throws QuaterenCommonException {
            try {
                // A fresh staging table each time, so rows from an earlier refresh are not carried
                // over.
                tempOrgConfigMap = new Hashtable<String, Hashtable<String, ConfigDetails>>();
                List<String> globalOrg = new ArrayList<String>();
                globalOrg.add(GLOBAL_ORG_NAME);

                // fill the map with global.
                fillTemporaryMap(tempOrgConfigMap, globalOrg);
            } catch (QuaterenCommonException e) {
                // Clearing the staging table on failure makes the following endCacheRefresh do
                // nothing, so a partial load is not merged.
                tempOrgConfigMap = null;
                logger.error(Integer.valueOf(e.getErrorCode()), e);
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);

            }

        }

        public synchronized void endCacheRefresh() throws QuaterenCommonException {
            if (tempOrgConfigMap != null) {
                try {
                    orgConfigCacheLock.writeLock().lock();
                    if (orgConfigMap != null) {
                        // putAll replaces each organization's inner table whole. After a global
                        // reload, a global config deleted from the database disappears from the
                        // cache, while organizations absent from the staging table keep their old
                        // tables. If the global organization returned no rows at all, its key is
                        // missing from the staging table and its old table survives.
                        orgConfigMap.putAll(tempOrgConfigMap);
                    }// end if
                    else {
                        // On the first publish, the staging table itself becomes the live cache.
                        orgConfigMap = tempOrgConfigMap;
                    }// end else
                } finally {
                    orgConfigCacheLock.writeLock().unlock();
                }

            }// end if
        }// end of api

        /**
         * This method gets the Cache name.
         * 
         * @return Name of the organization configuration cache
         */
        public String getCacheName() {
            return ORG_CONFIG_CACHE;
        }

        /**
         * This method gets the type of cache refresh to be performed
         * 
         * @return the type SYSTEM
         */
        public ListenerType getType() {
            return ListenerType.SYSTEM;
        }
    }// end of OrgConfigCacheRefreshSystemListener class

    /**
     * Organization refresh: begin and end do nothing, and refreshCache performs the whole reload
     * for the named organizations.
     */
    class OrgConfigCacheRefreshOrgListener implements CacheRefreshOrgListener {

        public void beginCacheRefresh() throws QuaterenCommonException {

        }

        public synchronized void endCacheRefresh() throws QuaterenCommonException {

        }

        /**
         * This method gets the Cache name.
         * 
         * @return Name of the organization configuration cache
         */
        public String getCacheName() {
            return ORG_CONFIG_CACHE;
        }

        /**
         * This method gets the type of cache refresh to be performed
         * 
         * @return the type ORGANIZATION
         */
        public CacheRefreshListener.ListenerType getType() {
            return CacheRefreshListener.ListenerType.ORGANIZATION;
        }

        public void refreshCache(List<String> orgList) throws QuaterenCommonException {
            // Uses a local table rather than the shared staging field, so it cannot disturb a
            // system refresh between its begin and end calls.
            Hashtable<String, Hashtable<String, ConfigDetails>> tmpOrgConfigMap = new Hashtable<String, Hashtable<String, ConfigDetails>>();

            // The database load runs before the write lock is taken, so readers are blocked only
            // during the merge.
            fillTemporaryMap(tmpOrgConfigMap, orgList);
            try {
                orgConfigCacheLock.writeLock().lock();
                // Same whole-table replacement per organization as endCacheRefresh; this needs the
                // initial load to have set orgConfigMap.
                orgConfigMap.putAll(tmpOrgConfigMap);

            } finally {
                orgConfigCacheLock.writeLock().unlock();
            }
        }

    }

    /**
     * Resolves orgName's entry and falls back to the global organization when the organization or
     * the config is missing. Example: for " acme " and a config that ACME marks refer-global, it
     * returns a clone of ACME's entry with ACME's dates but the global entry's key-value map, or a
     * null map if global has no such config.
     */
    public ConfigDetails getOrgConfig(String orgName, String configName) throws QuaterenCommonException {


        ConfigDetails retConfigDetails = null;

        // The global name is matched exactly; any other name is trimmed and upper-cased, the same
        // normalization the write methods apply, so " acme " and "ACME" reach one entry.
        if (!GLOBAL_ORG_NAME.equals(orgName)) {
            orgName = orgName.trim().toUpperCase();
        }

        try {
            orgConfigCacheLock.readLock().lock();

            Hashtable<String, ConfigDetails> orgConfigNameDetailsMap = orgConfigMap.get(orgName);

            if (orgConfigNameDetailsMap == null) {
                // Returning inside the try still runs the finally, so the read lock is released on
                // this path too; getGlobalConfig relies on this read lock being held.
                return getGlobalConfig(configName);

            }

            retConfigDetails = orgConfigNameDetailsMap.get(configName);
            if (retConfigDetails == null) {
                return getGlobalConfig(configName);

            }
            if (retConfigDetails.isReferGlobalBoolean()) {
                // Cloned before the map is swapped so the cached entry keeps its own, possibly
                // null, map.
                retConfigDetails = (ConfigDetails) retConfigDetails.clone();
                ConfigDetails globalConfigDetails = getGlobalConfig(configName);
                if (globalConfigDetails != null) {

                    retConfigDetails.setConfigKeyValueMap(globalConfigDetails
                                    .getConfigKeyValueMap());
                } else {
                    retConfigDetails.setConfigKeyValueMap(null);
                }
            } else {
                // Callers receive a clone rather than the cached object, as on the other non-null
                // returns.
                retConfigDetails = (ConfigDetails) retConfigDetails.clone();
            }

        } catch (CloneNotSupportedException e) {
            logger.error(e.getMessage(), e);
            throw new QuaterenCommonException(CommonErrorCode.GET_CONFIG_ERROR, e);

        } finally {
            orgConfigCacheLock.readLock().unlock();
        }

        return retConfigDetails;
    }

    /**
     * Ordinary update: existing parameters are replaced only when the new map is non-empty or the
     * entry refers to global.
     */
    public void setOrgConfig(ConfigDetails configDetails) throws QuaterenCommonException {
        boolean isRemoveAllParams = false;
        setOrgConfig(configDetails, isRemoveAllParams);
    }


    /**
     * Creates the crypto configuration, storing the global key label encrypted.
     * 
     * @param configDetails 
     *               the CMN/Crypto configuration holding the plain global key label. 
     *               
     * @throws QuaterenCommonException , if any error occurs in the process
     */
    
    public void createCryptoConfig(ConfigDetails configDetails) throws QuaterenCommonException {
        // Used as the transaction name for start, commit and end.
        String methodName = "createGlobalKeyConfig";
        HashMap<String, String> tempConfigValueMap;

        String configName = configDetails.getConfigName();
        String orgName = configDetails.getOrgName();
        Date currentDate = DateUtil.getCurrentTimeStamp();
        String encBase64GlobalKeyLabel, globalKeyLabel;

        // Normalized and written back onto configDetails, because updateCache later reads the
        // organization name from it.
        if (!GLOBAL_ORG_NAME.equals(orgName)) {
            orgName = orgName.trim().toUpperCase();
            configDetails.setOrgName(orgName);
        }


        // Both dates get the same moment since this method only inserts. They reach the database
        // only through the state row of a non-global organization.
        configDetails.setDateCreated(currentDate);
        configDetails.setDateModified(currentDate);

        //Make sure config name is same as CMN/Crypto
        if (!CommonConfigMgmt.CONFIG_PATH_CRYPTO.equals(configName)) {
            // Only the crypto config may be created here; any other name is rejected before
            // anything is encrypted or written.
            String arg = configName + ", Expected " + CommonConfigMgmt.CONFIG_PATH_CRYPTO;

            throw new QuaterenCommonException(CommonErrorCode.INVALID_INPUT_PARAM,
                        new String[] { arg });
        }

        // Check that the plain global key label is present
        HashMap<String, String> configKeyValueMap = configDetails.getConfigKeyValueMap();

        // The key must be present, and below its value must not be blank.
        if (!configKeyValueMap.containsKey(CommonConfigMgmt.CONFIG_KEY_CRYPTO)) {
            String arg = "Expected key GlobalKeynot found";

            throw new QuaterenCommonException(CommonErrorCode.INVALID_INPUT_PARAM,
                        new String[] { arg });
        }
        globalKeyLabel = configKeyValueMap.get(CommonConfigMgmt.CONFIG_KEY_CRYPTO);

        if (StringUtils.isBlank(globalKeyLabel)) {
            String arg = "Global Key Label";

            throw new QuaterenCommonException(CommonErrorCode.INVALID_INPUT_PARAM,
                        new String[] { arg });

        }

        // Encrypt the Global Key
        try {
            // The encrypted label goes into a copy of the map, so the caller's configDetails keeps
            // the plain label.
            encBase64GlobalKeyLabel = getEncB64EncodedGlobalKeyLabel(globalKeyLabel);
            tempConfigValueMap = new HashMap<String, String>(configKeyValueMap);
            tempConfigValueMap.put(CommonConfigMgmt.CONFIG_KEY_CRYPTO, encBase64GlobalKeyLabel);

            try {

                // The state row and parameters are written in one transaction, and endTransaction
                // in the finally runs whether or not the commit was reached.
                OrgConfigService.getInstance().startTransaction(methodName);
                // Another organization keeps a state row beside its parameters, as in setOrgConfig.
                if (!GLOBAL_ORG_NAME.equals(orgName)) {
                    // The state row records that this organization holds its own parameters rather
                    // than referring to global.
                    configDetails.setReferGlobalBoolean(false);
                    OrgConfigService.getInstance().insertOrgConfigState(configDetails);
                }
                OrgConfigService.getInstance().insertOrgConfigParams(orgName, configName,
                            tempConfigValueMap);
                OrgConfigService.getInstance().commitTransaction(methodName);
            } finally {

                OrgConfigService.getInstance().endTransaction(methodName);
            }
        }

        catch ( Exception e) {
			// Any failure, from encryption or from the database writes, is reported as
			// ENCRYPTION_ERROR and the cache is left untouched.
			logger.error(e.getMessage(), e);
			throw new QuaterenCommonException(CommonErrorCode.ENCRYPTION_ERROR);
        }		
        
        // Reached only after a successful commit; it reloads the entry from the database so the
        // cache holds the decrypted label.
        updateCache(configDetails, orgName, configName);
    }

    private String getEncB64EncodedGlobalKeyLabel(String plainGlobalKeyLabel)
    				throws QuaterenCryptoException {
        // Encrypts the label for storage; getPlainGlobalKeyLabel below reverses it when rows are
        // loaded into the cache.
        return QuaterenCryptoUtil.getInstance().encryptGlobalKeyLabel(plainGlobalKeyLabel);
    }

    private String getPlainGlobalKeyLabel(String encBase64EncodedGlobalKeyLabel)
                    throws QuaterenCryptoException {
        return QuaterenCryptoUtil.getInstance().decryptGlobalKeyLabel(encBase64EncodedGlobalKeyLabel);
    }

    /**
     * Writes one config for one organization in a transaction, then refreshes that entry in the
     * cache. Example: a non-global organization with referGlobal true and an empty map sets
     * isRemoveAllParams true, inserts or updates the state row, deletes its parameters and inserts
     * none, so later lookups use the global map.
     */
    public void setOrgConfig(ConfigDetails configDetails, boolean isRemoveAllParams)
                    throws QuaterenCommonException {

        String methodName = "setOrgConfig";

        String orgName = configDetails.getOrgName();

        String configName = configDetails.getConfigName();

        if (!GLOBAL_ORG_NAME.equals(orgName)) {
            orgName = orgName.trim().toUpperCase();
            configDetails.setOrgName(orgName);
        }        

        boolean isUpdateParamsNeeded = false;
        boolean isCreateState = false;

        if (configDetails.isReferGlobalBoolean()) {
            // Referring to global implies dropping the organization's own parameters.
            isRemoveAllParams = true;

        }
        if ((configDetails.getConfigKeyValueMap() != null)
                        && (!configDetails.getConfigKeyValueMap().isEmpty())) {
            // A non-empty map wins over refer-global: the flag is cleared, so an entry sent with
            // both ends up holding its own parameters.
            isUpdateParamsNeeded = true;
            configDetails.setReferGlobalBoolean(false);

        }

        try {
            orgConfigCacheLock.readLock().lock();
            // Whether to insert or update is judged from the cache, not the database, with the
            // read lock held only for this lookup.
            Hashtable<String, ConfigDetails> cachedConfDetails = orgConfigMap.get(orgName);
            if ((cachedConfDetails == null)
                            || (cachedConfDetails.get(configName) == null)) {
                isCreateState = true;

            }

        } finally {
            orgConfigCacheLock.readLock().unlock();
        }

        if (isCreateState) {
            Date currentDate = DateUtil.getCurrentTimeStamp();

            // A new entry gets matching created and modified dates; an existing one gets only a
            // new modified date.
            configDetails.setDateCreated(currentDate);
            configDetails.setDateModified(currentDate);
        } else {
            configDetails.setDateModified(DateUtil.getCurrentTimeStamp());
        }

        try {
            OrgConfigService.getInstance().startTransaction(methodName);
            // The global organization keeps only parameters, no state row
            if (GLOBAL_ORG_NAME.equals(orgName)) {
                // Global configs are stored as parameters only; a removal deletes them, else insert
                // or update follows whether the cache already had the config.
                if (isRemoveAllParams && !isUpdateParamsNeeded) {
                    // The global organization deletes only when there is no new map; otherwise it
                    // inserts or updates according to the cache check above.
                    OrgConfigService.getInstance().deleteOrgConfigParams(orgName, configName);
                } else if (isCreateState) {
                    OrgConfigService.getInstance().insertOrgConfigParams(orgName, configName,
                                    configDetails.getConfigKeyValueMap());

                } else {
                    OrgConfigService.getInstance().updateOrgConfigParams(orgName,
                                    configName, configDetails.getConfigKeyValueMap());

                }
            } else {
                // Other organizations write a state row on every call, carrying the dates and the
                // refer-global flag.
                if (isCreateState) {
                    OrgConfigService.getInstance().insertOrgConfigState(configDetails);

                } else {
                    OrgConfigService.getInstance().updateOrgConfigState(configDetails);

                }

                if (isRemoveAllParams || (isUpdateParamsNeeded)) {
                    // Parameters are replaced wholesale: they are deleted, then re-inserted from
                    // the map unless the entry now refers to global or has no map.
                    OrgConfigService.getInstance().deleteOrgConfigParams(orgName, configName);
                    if (!configDetails.isReferGlobalBoolean()
                                    && (configDetails.getConfigKeyValueMap() != null)) {
                        OrgConfigService.getInstance().insertOrgConfigParams(orgName, configName,
                                        configDetails.getConfigKeyValueMap());

                    }

                }

            }

            OrgConfigService.getInstance().commitTransaction(methodName);
        } finally {

            OrgConfigService.getInstance().endTransaction(methodName);
        }

        // Runs after commit, outside the transaction; an exception thrown earlier skips it and
        // leaves the cache as it was.
        updateCache(configDetails, orgName, configName);
    }

    /**
     * Rebuilds one cache entry from the database under the write lock: the state row replaces the
     * cached entry, then the parameter rows become its key-value map. Both queries run while the
     * write lock is held, so lookups wait for them.
     */
    private void updateCache(ConfigDetails configDetails, String orgName, String configName)
                    throws QuaterenCommonException {
        // update the cache. Get the details from the OrgConfigState table in a new object.

        CacheRefreshService.getInstance().updateCacheCounter(ORG_CONFIG_CACHE, true);

        try {
            orgConfigCacheLock.writeLock().lock();

            ConfigDetails newConfigState = OrgConfigService.getInstance().getOrgConfigState(
                            orgName, configName);

            // The organization table is created if missing, so an organization seen for the first
            // time still has a place for the entry.
            Hashtable<String, ConfigDetails> configNameDetailsMap = orgConfigMap.get(orgName);

            if (configNameDetailsMap == null) {
                configNameDetailsMap = new Hashtable<String, ConfigDetails>();
                orgConfigMap.put(orgName, configNameDetailsMap);
            }

            if (newConfigState != null) {
                // Replacing the cached object discards its old key-value map, which is rebuilt
                // below.
                configNameDetailsMap.put(configName, newConfigState);

            }

            // Now insert the parameters into the config details.
            List<OrgConfigParam> orgConfigParams = OrgConfigService.getInstance()
                            .getOrgConfigParam(configDetails.getOrgName(),
                                            configDetails.getConfigName());

            // Parameters are fetched with the names stored on configDetails, which the write
            // methods have already normalized.
            if ((orgConfigParams != null) && (!orgConfigParams.isEmpty())) {
                if (orgName.equals(GLOBAL_ORG_NAME)) {
                    // For the global organization use the cached entry, creating it if needed
                    Hashtable<String, ConfigDetails> globalConfigMap = orgConfigMap.get(orgName);
                    // The global organization keeps no state row, so the existing cached entry is
                    // reused, and a newly created one is marked refer-global.
                    newConfigState = globalConfigMap.get(configName);
                    if (newConfigState == null) {
                        newConfigState = new ConfigDetails();
                        newConfigState.setConfigName(configName);
                        newConfigState.setOrgName(GLOBAL_ORG_NAME);
                        newConfigState.setReferGlobalBoolean(true);

                        globalConfigMap.put(configName, newConfigState);
                    }
                }
                // A fresh map each time, so keys deleted in the database do not linger.
                HashMap<String, String> configKeyValueMap = new HashMap<String, String>();
                newConfigState.setConfigKeyValueMap(configKeyValueMap);
                for (OrgConfigParam orgConfigParam : orgConfigParams) {
                    String key = orgConfigParam.getConfigKey();
                    String value = orgConfigParam.getConfigValue();

                    if (CommonConfigMgmt.CONFIG_KEY_CRYPTO.equals(key)) {
                        // Any parameter whose key equals CONFIG_KEY_CRYPTO is decrypted here,
                        // whatever its config name.
                        value = getPlainGlobalKeyLabel(value);
                    }

                    configKeyValueMap.put(key, value);
                }

            } else if (newConfigState == null) {
                // No state row (the global organization) and no parameter rows: drop the entry.
                configNameDetailsMap.remove(configName);
            } else {
                // A state row with no parameters keeps a null map; getOrgConfig substitutes the
                // global map when the entry refers to global.
                newConfigState.setConfigKeyValueMap(null);

            }

        }

        finally {
            orgConfigCacheLock.writeLock().unlock();
        }

    }

    public void removeOrgConfig(String orgName, String configName) throws QuaterenCommonException {
        // Removal reuses setOrgConfig with the remove flag set; the new object carries only the
        // two names, so its map and flags are the ConfigDetails defaults.
        ConfigDetails configDetails = new ConfigDetails();

        configDetails.setOrgName(orgName);
        configDetails.setConfigName(configName);

        boolean isRemoveAllParams = true;

        setOrgConfig(configDetails, isRemoveAllParams);
    }

    /**
     * Takes no lock of its own; its only caller, getOrgConfig, holds the read lock. Returns null
     * when the global organization or the config is absent, otherwise a clone.
     */
    private ConfigDetails getGlobalConfig(String configName) throws QuaterenCommonException {
        // get the global entry Hashtable
        Hashtable<String, ConfigDetails> globalOrgConfigNameDetailsMap = orgConfigMap
                        .get(GLOBAL_ORG_NAME);
        if (globalOrgConfigNameDetailsMap == null) {
            return null;
        }

        // get the config details from the map
        ConfigDetails retConfigDetails = globalOrgConfigNameDetailsMap.get(configName);

        if (retConfigDetails == null) {
            return null;
        }

        // clone and return
        try {
            return (ConfigDetails) retConfigDetails.clone();

        } catch (CloneNotSupportedException e) {
            logger.error(e.getMessage(), e);
            throw new QuaterenCommonException(CommonErrorCode.GET_CONFIG_ERROR, e);

        }

    }

    public List<CacheRefreshListener> getCacheRefreshListeners() {

        // Returns the live list, not a copy.
        return cacheRefreshListeners;

    }
}
