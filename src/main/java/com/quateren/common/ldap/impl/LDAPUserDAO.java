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
	
	public abstract LDAPSearchResult retrieveUser(String iAliasName, String iUserAttrName, String iUserAttrValue, String[] reqAttrList) throws LDAPException; 
	public abstract LDAPSearchResult getAllUsers(LDAPSearchCriteria iSearchCriteria, String iAliasName, String[] reqAttrList) throws LDAPException;
	public abstract LDAPSearchResult getAllOrgUsers(String iOrgName, String iAliasName, LDAPSearchCriteria iSearchCriteria, String[] reqAttrList)throws LDAPException;
	public abstract int updateUserStatus(String iAliasName, String iUserAttrName, String iUserAttrValue, String iAttrName, int iStatus) throws LDAPException;
	public abstract List<String> getRepositoryAttributes(String iAlias, String iSchema) throws LDAPException;
	public abstract List<String> getMandatoryAttributes(String iAlias, String iSchema) throws LDAPException;
	public abstract String getUserDn(LDAPConfiguration iLDAPConfig, String iUserAttrName, String iUserAttrValue, Map<String, String> reqAttrList) throws LDAPException;
	public abstract LDAPUserStatus getUserStatus(String iAlias, String iSchema) throws LDAPException;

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
