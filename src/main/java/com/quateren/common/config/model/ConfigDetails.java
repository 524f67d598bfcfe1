/*
 * Holds one named configuration for an organization: names, a "Y"/"N" flag, created and modified
 * dates, and a map of string keys to string values. The flag is stored as a string but can be read
 * and set as a boolean too. clone gives the copy its own map, so adding or removing keys on either
 * object leaves the other unchanged.
 */
package com.quateren.common.config.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ConfigDetails implements Cloneable {

    private String orgName = null;
    private String configName = null;
    private String referGlobal = "Y";
    private Date dateCreated;
    private Date dateModified;
    private HashMap<String, String> configKeyValueMap;
    
    public String getOrgName() {
        return orgName;
    }
    
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    
    public String getConfigName() {
        return configName;
    }
    
    public void setConfigName(String configName) {
        this.configName = configName;
    }
    
    /**
     * Only the exact string "Y" yields true; "y", null or any other value passed to setReferGlobal
     * yields false.
     */
    public boolean isReferGlobalBoolean(){
        if ("Y" .equals(referGlobal)){
            return true;
        } else {
            return false;
        }
    }
    
    public void setReferGlobalBoolean(boolean isReferGlobal){
        if(isReferGlobal){
            referGlobal = "Y";
        }else
        {
            referGlobal = "N";
        }
    }
    
    public String getReferGlobal() {
        return referGlobal;
    }
    
    public void setReferGlobal(String referGlobal) {
        this.referGlobal = referGlobal;
    }
    
    public HashMap<String, String> getConfigKeyValueMap() {
        return configKeyValueMap;
    }
    
    public void setConfigKeyValueMap(HashMap<String, String> configKeyValueMap) {
        this.configKeyValueMap = configKeyValueMap;
    }
    
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both objects share the same Date instances; only
        // the map is replaced below, and a null map stays null in the copy.
        ConfigDetails retConfigDetails = (ConfigDetails)super.clone();
        if(this.configKeyValueMap != null) {
            // A fresh map keeps puts and removes on the clone away from this object's map; the
            // String keys and values are immutable, so sharing them is harmless.
            HashMap<String,String> newKeyValMap = new HashMap<String, String>();
            String keyName;
            Iterator<String> keySetItr = this.configKeyValueMap.keySet().iterator();
            while(keySetItr.hasNext()) {
                keyName = keySetItr.next();
                String thisConfigValue = this.configKeyValueMap.get(keyName);
                newKeyValMap.put(keyName,thisConfigValue);
            }
            retConfigDetails.setConfigKeyValueMap(newKeyValMap);
        }
        return retConfigDetails;
    }
    
    public Date getDateModified() {
        return dateModified;
    }
    
    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }
}
