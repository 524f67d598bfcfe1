package com.quateren.common.ldap.api;

/**
 * Names used to look up LDAP settings and to mark error values.
 */
public interface LDAPConfigConstants {
	
	/**
	 * LDAP Configuration name from which these LDAP properties can be obtained
	 */
	public static final String LDAP_CONFIG_NAME = "LDAPCONFIG";
	
	/**
	 * Configuration key for getting the custom class name
	 */
	public static final String LDAP_CUSTOM_CLASS = "LDAPFilterClass";

	/**
	 * Fault string marking an LDAP error
	 */
	public static final String LDAP_FAULT_STRING = "---ERROR---";
}
