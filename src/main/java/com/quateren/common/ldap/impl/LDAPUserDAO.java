/*
 * Contract for user lookups and updates against one directory context. Instances come from
 * LDAPUserDAOFactory over an LDAPNodeRef. Callers here set the redirect parameters, and in the
 * repository manager also the custom object exception list, before they query. getUserDn both
 * returns the DN and fills the caller's map, and authentication reads the STATUS entry from that
 * map.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPCallbackProcessor;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPSearchCriteria;
import com.quateren.common.ldap.model.LDAPSearchResult;
import com.quateren.common.ldap.model.LDAPUserStatus;

import java.util.List;
import java.util.Map;

interface LDAPUserDAO{
	public static final String AD_DN= "distinguishedName";
	public static final String SUN_DN = "entrydn";
	public static final String AD_STATUS="useraccountcontrol";
	
	public abstract LDAPSearchResult retrieveUser(String userIDAttributeName, String userIDValue, String orgDN, String[] attributes) throws LDAPException; 
	public abstract LDAPSearchResult getAllUsers(LDAPSearchCriteria criteria, String userIDAttributeName, String[] attributes) throws LDAPException;
	public abstract LDAPSearchResult getAllOrgUsers(String orgDN, String userIDAttributeName, LDAPSearchCriteria criteria, String[] attributes)throws LDAPException;
	public abstract int updateUserStatus(String userIDAttributeName, String userIDValue, String orgname, String statusAttributeName, int status) throws LDAPException;
	public abstract List<String> getRepositoryAttributes(String repositoryName, String schema) throws LDAPException;
	public abstract List<String> getMandatoryAttributes(String repositoryName, String schema) throws LDAPException;
	/**
	 * Callers pass an empty map and read its STATUS key after the call; the authentication manager
	 * treats a missing key as an active user.
	 */
	public abstract String getUserDn(LDAPConfiguration iLDAPConfig, String iUserAttrName, String iUserAttrValue, Map<String, String> userAttrs) throws LDAPException;
	public abstract LDAPUserStatus getUserStatus(String userIDAttributeName, String uid) throws LDAPException;

	/*
	* Sets the redirect params for referred objects
	* @param aRedirectAttribute
	* @param aRedirectSchema
	* */
	public abstract void setRedirectParams(String aRedirectAttribute, String aRedirectSchema);
	
	/*
	* Sets the callback processor - which is used to post process the records prior to returning
	* @param aProcessor
	* */
	public abstract void setCallbackProcessor(LDAPCallbackProcessor aProcessor);

    /**
     * To set the custom object exception list as a pipe delimited string
     * @param aCustObjExceptionList
     */
    public abstract void setCustObjExceptionList(String aCustObjExceptionList);

	public abstract void close();
}
