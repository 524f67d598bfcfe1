/*
 * Caches common configuration parameters in a static map keyed by parameter name, loaded from
 * ConfigService when the first instance is built and then merged with changed entries after
 * creates and updates. The constructor runs init, which registers an inner system listener and, if
 * no cache is loaded yet, calls its beginCacheRefresh and then endCacheRefresh. The begin step
 * fills a static staging map from the database, and the end step swaps it in as the live map.
 * Database writes come first, then refreshCache puts the changed entries into the live map under
 * the write lock, while getTripleDESAliases reads under the read lock. Bootstrap status and single
 * database lookups bypass the cache.
 */
package com.quateren.common.config.impl;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.cache.db.CacheRefreshService;
import com.quateren.common.cache.db.ConfigService;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.util.QuaterenException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Class <code>CommonConfigManagerImpl</code> provides services to retrieve/create
 * common configuration parameters.
 *
 */
public class CommonConfigManagerImpl implements CommonConfigManager {

    // Logger for this class
    private static Logger logger = LogManager.getLogger(CommonConfigManagerImpl.class);

    // Temporary hash map to hold the pre-fetched data.
    private static Hashtable<String,CommonConfig> tempCommonConfigMap;

    // Static field to hold common configuration values.
    // Key :</br>
    // <b>String paramName</b> - Name of the configuration parameter</br>
    // Value : <b>CommonConfig</b>commonConfig - Instance of CommonConfig
    // object.
    private static Hashtable<String,CommonConfig> commonConfigMap;

    /**
     * Fair lock shared by every instance because it guards the static map; waiting threads get it
     * roughly in arrival order, so a stream of alias reads cannot starve a merge.
     */
    private static ReentrantReadWriteLock commonConfigCacheLock = new ReentrantReadWriteLock(true);

    /**
     * Per-instance list that init fills with the system listener; getCacheRefreshListeners hands
     * out this same list.
     */
    private  List <CacheRefreshListener> cacheRefreshListeners = new ArrayList <CacheRefreshListener> ();

    /**
     * Null until init runs on this instance, which is what init's null check tests.
     */
    private CommonConfigCacheRefreshSystemListener  cacheRefreshSystemListener;

    /**
     * Constructor for the <code>CommonConfigManagerImpl</code>. Initializes the
     * cache and populates the common configuration details.
     *
     * @throws QuaterenCommonException
     *                 is thrown when an error occurs while retrieving common
     *                 configuration.
     */
    public CommonConfigManagerImpl() throws QuaterenCommonException {
        // A failed first load propagates out of the constructor, so no instance is created without
        // a populated cache.
        init();
    }

    /**
     * Method init initializes the class.
     *
     * @throws QuaterenCommonException
     */
    private void init() throws QuaterenCommonException {
        // Locking on the class object serialises init across instances, so two constructors cannot
        // both see the static map as null and load it twice.
        synchronized (getClass()) {
            // The field is per instance, so a new instance always passes this check; whether the
            // database is read is decided in checkCache.
            if (null == cacheRefreshSystemListener) {
                    logger.debug("Initializing Cache Refresh Listener for CMN.CommonConfigCache...");

                    cacheRefreshSystemListener = new CommonConfigCacheRefreshSystemListener();
                    cacheRefreshListeners.add(cacheRefreshSystemListener);

                    checkCache();
                }
        }
    }

    /**
     * Method checkCache populates the cache and refreshes listener for cache
     * initialization.
     *
     * @throws QuaterenCommonException
     */
    private void checkCache() throws QuaterenCommonException {
        // commonConfigMap is static, so only the first instance to get here reads the database,
        // and later instances reuse the loaded map.
        if (null == commonConfigMap) { // to ensure cache is not loaded again.
            // Order matters: begin builds tempCommonConfigMap and end publishes it. If begin
            // throws, the exception leaves this method and end is skipped.
            cacheRefreshSystemListener.beginCacheRefresh();
            cacheRefreshSystemListener.endCacheRefresh();
            // The end step assigns only a non-null staging map, so a null here means nothing was
            // published.
            if (null == commonConfigMap) {
                logError("Could not populate CMN.CommonConfigCache. Database error occured.");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
            }
        }
    }

    /**
     * Class <code>CommonConfigCacheRefreshSystemListener</code> implements the
     * methods to create cache and to refresh the cache with new values.
     *
     */
    class CommonConfigCacheRefreshSystemListener implements CacheRefreshListener {

        /*
         * (non-Javadoc)
         *
         * @see
         * com.quateren.common.cache.CacheRefreshListener#beginCacheRefresh()
         */
        public void beginCacheRefresh() throws QuaterenCommonException {
            try {
                fillCache();
            } catch (QuaterenCommonException ace) {
                // Clearing the staging map stops a later endCacheRefresh from publishing the
                // result of a failed load.
                tempCommonConfigMap = null;
                logger.error(ace.getErrorCode(), ace);
                throw new QuaterenCommonException(
                        CommonErrorCode.DATASTORE_ERROR, ace);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.quateren.common.cache.CacheRefreshListener#endCacheRefresh()
         */
        public synchronized void endCacheRefresh() throws QuaterenCommonException {
            // Publishes by replacing the reference rather than copying, so a reader sees either
            // the old map or the complete new one. A null staging map, left by a failed begin,
            // keeps the current map.
            if (null != tempCommonConfigMap) {
                commonConfigMap = tempCommonConfigMap;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.quateren.common.cache.CacheRefreshListener#getCacheName()
         */
        public String getCacheName() {
            return COMMON_CONFIG_CACHE;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.quateren.common.cache.CacheRefreshListener#refreshCache(java.util
         * .List)
         */
        public void refreshCache(List<CommonConfig> commonConfigList) throws QuaterenCommonException {
            try {
                // A failure to update the counter is only logged, so the merge below still runs.
                CacheRefreshService.getInstance().updateCacheCounter(
                        COMMON_CONFIG_CACHE, true);
            } catch (QuaterenCommonException ace) {
                logError("Unable to update the cache counter for CMN.CommonConfigCache."
                                + ace.getMessage());
            }
            Hashtable<String,CommonConfig> tmpCommonConfigMap = new Hashtable<String,CommonConfig>();


            // An empty or null list makes fillTemporaryMap read the whole database listing, so
            // refreshCache with an empty list merges every stored configuration.
            fillTemporaryMap(tmpCommonConfigMap, commonConfigList);
            try {
                commonConfigCacheLock.writeLock().lock();
                // putAll adds or replaces by parameter name and never removes keys; for example,
                // {A=1,B=2} merged with {B=3} gives {A=1,B=3}.
                commonConfigMap.putAll(tmpCommonConfigMap);
            } finally {
                commonConfigCacheLock.writeLock().unlock();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.quateren.common.cache.CacheRefreshListener#getType()
         */
        public ListenerType getType() {
            return ListenerType.SYSTEM;
        }

    }

    /**
     * Method fillCache pre-fetches and populates the cache for common
     * configuration details.
     *
     * @throws QuaterenCommonException
     *                 is thrown when an error occurs while retrieving common
     *                 configuration.
     */
    private synchronized void fillCache() throws QuaterenCommonException {
        // A new staging map is created rather than clearing the old one, because after
        // endCacheRefresh the old staging map is the live map, and clearing it would empty the
        // cache.
        tempCommonConfigMap = new Hashtable<String,CommonConfig>();
        // Passing null makes fillTemporaryMap load every configuration from the database.
        fillTemporaryMap(tempCommonConfigMap, null);
    }

    /**
     * Method fillTemporaryMap pre-fetches and populates the cache with
     * configuration details.
     *
     * @param tmpCommonConfigMap
     *            map to populate, keyed by parameter name
     * @param configList
     *            configurations to add; if null or empty, all configurations
     *            are read from the database
     *
     * @throws QuaterenCommonException is thrown when an error occurs while populating
     *                 the cache.
     *
     */
    private synchronized void fillTemporaryMap(Hashtable<String,CommonConfig> tmpCommonConfigMap, List<CommonConfig> configList) throws QuaterenCommonException {

        try {
            // Null and empty both mean "load everything", so an empty batch is never a no-op.
            if (configList == null || configList.size() == 0) {

                ConfigService configService = ConfigService.getInstance();
                configList = configService.listConfiguration();
            }

            // If the service returns null, the map is left empty.
            if (null != configList) {
                for (Iterator<CommonConfig> iter = configList.iterator(); iter.hasNext();) {
                    CommonConfig config = iter.next();
                    // A later entry with the same parameter name overwrites an earlier one, so the
                    // last duplicate wins. Hashtable rejects null keys and values, so a config
                    // with a null name or null object throws NullPointerException, which is not
                    // caught here.
                    tmpCommonConfigMap.put(config.getParamName(), config);
                }
            }
        } catch (QuaterenException quaterenExp) {
            logError("Error while reading common configuration, "
                    + quaterenExp.getErrorMessage());
            // Only the error code is carried; the cause's message goes to the log alone.
            throw new QuaterenCommonException(CommonErrorCode.GET_COMMON_CONFIG_ERROR);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quateren.common.config.api.CommonConfigManager#getConfiguration(java.lang.
     * String)
     */
    public CommonConfig getConfiguration(String configName) throws QuaterenCommonException {
        // No cache lock is taken here; Hashtable.get is itself synchronized. The result is null
        // both when the cache is unloaded and when the name is unknown, and only the first case is
        // logged.
        if (null != commonConfigMap) {
            // getting values for the key 'paramName' from the cache (hash
            // table).
            return commonConfigMap.get(configName);
        } else {
            logError("Could not retrieve common configuration for "
                    + configName);
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quateren.common.config.api.CommonConfigManager#createConfiguration(com.quateren
     * .common.cache.model.CommonConfig)
     */
    public void createConfiguration(CommonConfig config) throws QuaterenCommonException {
        try {
            // The database is written first, so a failed insert leaves the cache untouched.
            ConfigService.getInstance().createConfiguration(config);
            logger.debug("Common configuration created successfully.");
            try {
                List commonConfigList = new ArrayList();
                commonConfigList.add(config);
                // A one-element list merges just this entry, whereas an empty list would merge the
                // full database listing.
                cacheRefreshSystemListener.refreshCache(commonConfigList);
            } catch (QuaterenCommonException ex) {
                logError("Unable to refresh cache after creating the common configuration."
                        + ex.getMessage());
                throw ex;
            }
        } catch (QuaterenException e) {
            logError("Unable to create common configuration,"
                    + e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.UPDATE_COMMON_CONFIG_ERROR, e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quateren.common.config.api.CommonConfigManager#updateConfigurationInCache(com.quateren.common.cache.model.CommonConfig)
     */
    public void updateConfigurationInCache(CommonConfig config) throws QuaterenCommonException {
        // Only the in-memory copy changes; nothing is written to the database.
        List commonConfigList = new ArrayList();
        commonConfigList.add(config);
        cacheRefreshSystemListener.refreshCache(commonConfigList);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quateren.common.config.api.CommonConfigManager#getTripleDESAliases()
     */
    public List<String> getTripleDESAliases() throws QuaterenCommonException {
        // Triple DES aliases
        List<String> tripleDESAliases = new ArrayList<String>();

        // Read under the cache lock, so a concurrent putAll cannot change the keys while they are
        // iterated.
        commonConfigCacheLock.readLock().lock();
        try {
            // With no cache loaded, the method logs and returns an empty list.
            if (null != commonConfigMap) {
                Set<String> commonConfigSet = commonConfigMap.keySet();
                if (null != commonConfigSet) {
                    Iterator<String> commonConfigSetItr = commonConfigSet.iterator();

                    while (commonConfigSetItr.hasNext()) {
                        String commonConfigName = commonConfigSetItr.next();
                        // indexOf matches the prefix anywhere in the name, not only at its start.
                        // Values come out in Hashtable key order, which is unspecified.
                        if (!StringUtils.isEmpty(commonConfigName)
                                && commonConfigName
                                        .indexOf(CMN_3DES_ALIAS_PREFIX) != -1) {
                            // getting values for the key 'commonConfigName'
                            // from the cache (hash table).
                            CommonConfig commonConfig = commonConfigMap
                                    .get(commonConfigName);
                            tripleDESAliases.add(commonConfig.getParamValue());
                        }
                    }
                }
            } else {
                logError("Could not retrieve aliases for Triple DES ");
            }
        } finally {
            commonConfigCacheLock.readLock().unlock();
        }
        return tripleDESAliases;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quateren.common.config.api.CommonConfigManager#batchUpdateConfiguration(java
     * .util.List)
     */
    public void batchUpdateConfiguration(List<CommonConfig> commonConfigList)
            throws QuaterenCommonException {
        try {
            // The whole batch is written before the cache is touched. The same list is then
            // merged, so an empty list would pull the full database listing into the cache.
            ConfigService.getInstance().batchUpdateConfiguration(commonConfigList);
            logger.debug("Common configuration updated successfully.");
            try {
                cacheRefreshSystemListener.refreshCache(commonConfigList);
            } catch (QuaterenCommonException ex) {
                logError("Unable to refresh cache after updating the common configuration."
                        + ex.getMessage());
                throw ex;
            }
        } catch (QuaterenException e) {
            logError("Unable to update common configuration,"
                    + e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.UPDATE_COMMON_CONFIG_ERROR, e);
        }

    }

    public List<CacheRefreshListener> getCacheRefreshListeners(){
         // Callers get the internal list itself, so changes they make affect this instance.
         return cacheRefreshListeners;
     }

    /* (non-Javadoc)
     * @see com.quateren.common.config.api.CommonConfigManager#isBootstrapComplete()
     */
    @Override
    public boolean isBootstrapComplete() throws QuaterenCommonException  {
        try {
            ConfigService configService = ConfigService.getInstance();
            // The status is read from the database, not the cache, so a value written by
            // updateBootstrapStatus is seen at once.
            CommonConfig configuration = configService.getConfiguration(CMN_BOOTSTRAPCOMPLETED);

            if(configuration == null){
                return false;
            }else{
                String paramValue = configuration.getParamValue();

                if(StringUtils.isBlank(paramValue)){
                    return false;
                }else{
                    // Boolean.valueOf is true only for "true" in any case; for example, " TRUE "
                    // trims to "TRUE" and gives true, while "yes" gives false.
                    return Boolean.valueOf(paramValue.trim());
                }
            }
        } catch (QuaterenException quaterenExp) {
            logError("Error while reading bootstrap status, "
                    + quaterenExp.getErrorMessage());
            throw new QuaterenCommonException(CommonErrorCode.GET_COMMON_CONFIG_ERROR);
        }
    }

    @Override
    public CommonConfig getConfigurationFromDB(String configName) throws QuaterenCommonException {
        try {
            ConfigService configService = ConfigService.getInstance();
            // The cache is bypassed, and whatever the service returns, including null, is passed
            // back.
            return configService.getConfiguration(configName);
        } catch (QuaterenException quaterenExp) {
            logError("Error while reading trusted auth token, "
                    + quaterenExp.getErrorMessage());
            throw new QuaterenCommonException(CommonErrorCode.GET_COMMON_CONFIG_ERROR);
        }
    }

    public void updateBootstrapStatus(boolean status) throws QuaterenCommonException {
        try {
            List<CommonConfig> commonConfigList = new ArrayList();
            CommonConfig cfg = new CommonConfig();
            cfg.setParamName(CMN_BOOTSTRAPCOMPLETED);
            // The flag is stored as the text "true" or "false", which isBootstrapComplete parses
            // back.
            cfg.setParamValue(String.valueOf(status));
            commonConfigList.add(cfg);

            ConfigService configService = ConfigService.getInstance();
            // Only the database is updated; the cached entry for this name is not refreshed, so
            // getConfiguration can still return the earlier value.
            configService.batchUpdateConfiguration(commonConfigList);
        } catch (QuaterenException e) {
            logError("Unable to update bootstrap status configuration,"
                    + e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.UPDATE_COMMON_CONFIG_ERROR);
        }
    }


    /**
     * Method logError writes the passed error message to the log.
     *
     * @param message
     *            String message
     */
    private void logError(String message) {
        // The null check keeps logging from throwing if the logger is unavailable.
        if (null != logger) {
            logger.error(message);
        }
    }
}
