/*
 * A mutable bean for one key and its value within a named configuration of an organization; the
 * four fields have no defaults and are set and read only through their accessors.
 */
package com.quateren.common.config.model;

/**
 * One parameter of an organization's configuration, as it is kept in the database.
 */
public class OrgConfigParam {

	private String orgName;
	private String configName;
	private String configKey;
	private String configValue;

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

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
}
