/*
 * Holds one configuration value as text or as raw bytes; the two fields are independent, and the
 * byte array is stored and returned as the same reference.
 */
package com.quateren.common.config.model;

public class ConfigValue {

    private String configValueStr;
    
    private byte[] configValueBlob;

    public String getConfigValueStr() {
        return configValueStr;
    }

    public void setConfigValueStr(String configValueStr) {
        this.configValueStr = configValueStr;
    }

    public byte[] getConfigValueBlob() {
        return configValueBlob;
    }

    public void setConfigValueBlob(byte[] configValueBlob) {
        this.configValueBlob = configValueBlob;
    }
}
