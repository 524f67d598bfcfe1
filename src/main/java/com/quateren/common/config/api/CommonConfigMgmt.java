/*
 * Lazily created singleton that owns one CommonConfigManager and one OrgConfigManager and
 * registers their cache refresh listeners with CacheRefresher. getInstance builds the object, and
 * its constructor creates both managers through their lazy getters. initialize must then be called
 * to register the listeners, and repeated calls add nothing more. The public constants pair
 * configuration paths with key names inside them.
 */
package com.quateren.common.config.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefresher;
import com.quateren.common.config.impl.CommonConfigManagerImpl;
import com.quateren.common.config.impl.OrgConfigManagerImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonConfigMgmt {

    private static Logger logger = LogManager.getLogger(CommonConfigMgmt.class);

    
    //Localization configuration parameters.
    public static final String CONFIG_PATH_AAC_LOCALE_MANAGEMENT = "AAC/LocaleManagement";
    public static final String CONFIG_KEY_DEFAULT_LOCALE = "DefaultLocale";
    public static final String CONFIG_KEY_DEFAULT_LOCALE_TYPE = "DefaultLocaleType";
    
    //datetime format
    public static final String CONFIG_PATH_AAC_DATETIMEFORMAT = "AAC/Localization";
    public static final String CONFIG_KEY_DATETIMEFORMAT = "DefaultDateTimeFormat";

    //Product prefix configuration.
    public static final String CONFIG_PATH_PRODUCT_PREFIX = "CMN/ProductPrefix";
    
    //Universal Data Source transaction flag.
    public static final String CONIFG_PATH_UDS_TXN = "ARUDS/Transaction";
    public static final String CONFIG_KEY_UDS_TXN = "CascadeDelete";
    
    //Mandatory encryption set name.
    public static final String CONFIG_PATH_MANDATORY_ENC_SET =  "CMN/MandatoryEncryptionSet";
	
    //Encryption set aliases.
    public static final String CONFIG_PATH_ENC_SET_ALIASES =  "CMN/EncryptionSetAlias";    
    
    // CRYPTO Configuration.
    public static final String CONFIG_PATH_CRYPTO = "CMN/Crypto";
    public static final String CONFIG_KEY_CRYPTO = "GlobalKey";
    
    /**
     * Set once by getInstance, which is synchronized so that concurrent first calls build only one
     * instance.
     */
    private static CommonConfigMgmt configMgmt = null;

    private OrgConfigManager orgconfigMgr;

    private CommonConfigManager commonConfigMgr;
    
    /**
     * Guards listener registration and stays false until addCommonConfigListeners has added both
     * lists.
     */
    private boolean isInit = false;

    public static synchronized CommonConfigMgmt getInstance()
            throws QuaterenCommonException {
        if (configMgmt == null) {
            configMgmt = new CommonConfigMgmt();
        }
        return configMgmt;
    }

    /**
     * Creating both managers here lets addCommonConfigListeners use the fields directly; if either
     * constructor throws, getInstance throws too and configMgmt stays null, so the next call tries
     * again.
     */
    private CommonConfigMgmt() throws QuaterenCommonException {
        getCommonConfigManager();
        getOrgConfigManager();
    }
    
    public void initialize() throws QuaterenCommonException {
    	addCommonConfigListeners();
    }
    

    /**
     * Synchronized so that two threads calling at once cannot each create an OrgConfigManagerImpl.
     */
    public synchronized OrgConfigManager getOrgConfigManager()
            throws QuaterenCommonException {
        if (orgconfigMgr == null) {
            orgconfigMgr = new OrgConfigManagerImpl();
        }
        return orgconfigMgr;

    }
    
    public synchronized CommonConfigManager getCommonConfigManager()
    throws QuaterenCommonException {
	    if (commonConfigMgr == null) {
	        commonConfigMgr = new CommonConfigManagerImpl();
	    }
	    return commonConfigMgr;
	
	}
    
    private void addCommonConfigListeners() throws QuaterenCommonException {
    	// If isInit is set, avoid adding the cache listeners again.
    	if (isInit) {
    		return;
    	}
    	
    	// Both lists go to the one shared CacheRefresher, the common manager's first and then the
    	// org manager's.
    	CacheRefresher cacheRefresher = CacheRefresher.getInstance();
    	cacheRefresher.addListener(commonConfigMgr.getCacheRefreshListeners());
    	cacheRefresher.addListener(orgconfigMgr.getCacheRefreshListeners());
    	isInit = true;
    }


}
