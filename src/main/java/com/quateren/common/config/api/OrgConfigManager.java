/*
 * Declares per-organization configuration operations, each able to throw QuaterenCommonException,
 * plus a listener getter that CommonConfigMgmt uses when registering with CacheRefresher.
 */
package com.quateren.common.config.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.cache.CacheRefreshListener;
import com.quateren.common.config.model.ConfigDetails;

import java.util.List;

public interface OrgConfigManager  {

    final static String GLOBAL_ORG_NAME = "--GLOBALORGANIZATION--";
    
    
    /**
     * Sets the ConfigDetails for an organization.
     */

    public void setOrgConfig(ConfigDetails details, boolean override)
            throws QuaterenCommonException;

    /**
     * Get ConfigDetails for the 'name' and organization.
     */

    public ConfigDetails getOrgConfig(String name, String orgCode)
            throws QuaterenCommonException;

    /**
     * Removes the organization configuration.
     */

    public void removeOrgConfig(String name, String code)
            throws QuaterenCommonException;
    
    /**
     * Unlike setOrgConfig, takes no override flag.
     */
    public void createCryptoConfig(ConfigDetails details) throws QuaterenCommonException;
    
    
    /**
     * Unlike the other methods, declares no checked exception; CommonConfigMgmt passes the whole
     * returned list to CacheRefresher.addListener.
     */
    public List<CacheRefreshListener> getCacheRefreshListeners();
    
}
