/*
 * Declares the contract for common configuration access, along with key names and defaults. Every
 * method except getCacheRefreshListeners may throw QuaterenCommonException. CommonConfigMgmt
 * collects the listeners from getCacheRefreshListeners and adds them to CacheRefresher once,
 * during initialize.
 */
package com.quateren.common.config.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.cache.model.CommonConfig;

import java.util.List;

public interface CommonConfigManager {
	
	final static String COMMON_CONFIG_CACHE = "CMN.CommonConfigCache";
	
	final static String CMN_DATA_MASK_TYPE = "CMN.DataMaskType";
	final static String CMN_START_DATALENGTH = "CMN.StartDataLength";
	final static String CMN_END_DATALENGTH = "CMN.EndDataLength";
	final static String CMN_DATAMASK_CHARACTER = "CMN.DataMaskCharacter";
	
	final static String CMN_LAST_N_CACHEREFRESH_COUNT = "CMN.LastNCacheRefreshCount";
	final static String CMN_BOOTSTRAPCOMPLETED = "CMN.BootstrapCompleted";
    final static String CMN_TRUSTED_AUTH_TOKEN = "CMN.TrustedAuthToken";
	
	/**
	 * Ends with a dot, unlike the other keys, so it is a prefix to be completed rather than a full
	 * key.
	 */
	final static String CMN_3DES_ALIAS_PREFIX = "CMN.3DESAlias.";
	
	final static int CMN_DATA_TYPE_MASK = 0;
	final static int CMN_DATA_TYPE_UNMASK = 1;
	
	/**
	 * The default mask type is CMN_DATA_TYPE_UNMASK, value 1, not the masking value 0.
	 */
	final static int DEFAULAT_DATA_MASK_TYPE = CMN_DATA_TYPE_UNMASK;
	final static char DEFAULT_MASK_CHARACTER = 'X';
	final static int DEFAULT_START_DATA_LENGTH = 4;
	final static int DEFAULT_END_DATA_LENGTH = 4;
	
    public CommonConfig getConfiguration(String key) throws QuaterenCommonException;
    public List<String> getTripleDESAliases() throws QuaterenCommonException;
    /**
     * Takes a whole list of CommonConfig entries in one call, unlike createConfiguration and
     * updateConfigurationInCache, which each take one.
     */
    public void batchUpdateConfiguration(List<CommonConfig> configs) throws QuaterenCommonException;
    public List<CacheRefreshListener> getCacheRefreshListeners();
    
    public boolean isBootstrapComplete() throws QuaterenCommonException;
    public void updateBootstrapStatus(boolean isComplete) throws QuaterenCommonException;
    public void createConfiguration(CommonConfig config) throws QuaterenCommonException;
    public CommonConfig getConfigurationFromDB(String key) throws QuaterenCommonException;
    public void updateConfigurationInCache(CommonConfig config) throws QuaterenCommonException;
    
}
