/*
 * Serves user lookups, searches and status updates against an LDAP repository by opening a user
 * DAO for each call and closing it in a finally block. initialize must run first. It stores the
 * repository manager and callback, and it sets the flag that retrieveUser, searchUsers and
 * updateUserStatus check before doing any work; without it they throw
 * LDAP_REPO_NOT_CONFIGURED_ERR. Each DAO is built from the repository manager's node reference.
 * When a configuration exists, the DAO also gets its redirect settings, the callback and the
 * custom-object exception list. Create, delete and full update requests are refused with
 * OPERATION_NOT_ALLOWED.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPCallbackProcessor;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.api.LDAPRepositoryManager;
import com.quateren.common.ldap.api.LDAPUserManager;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;
import com.quateren.common.ldap.model.LDAPSearchCriteria;
import com.quateren.common.ldap.model.LDAPSearchResult;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPUserManagerImpl implements LDAPUserManager {

	private LDAPRepositoryManagerImpl repoMgr;
	/**
	 * Set only by initialize and never reset, so once true it stays true for this instance.
	 */
	private boolean isRepoInitialized = false;
	private static Logger log = LogManager.getLogger(LDAPUserManagerImpl.class);
	private LDAPCallbackProcessor callback;

	/**
	 * Builds a fresh DAO on every call from the current node reference. When getLDAPConfiguration
	 * returns null, the DAO is returned without redirect parameters, callback or exception list.
	 */
	private LDAPUserDAO getUserDAO(String orgName) throws LDAPException {

		log.trace("Enter [getUserDAO]");
		LDAPNodeRef ref = repoMgr.getLDAPNodeReference();
		log.debug("(" + Thread.currentThread().getName() + ") ContextSource ref '"+ ref + "'");
		LDAPUserDAO dao = LDAPUserDAOFactory.getUserDAO(ref);
		LDAPConfiguration config = repoMgr.getLDAPConfiguration();
		if (config != null) {
			log.debug("Setting redirect params Attribute:'"+ config.getRedirectAttribute() + "' & Schema:'" + config.getRedirectSchema() + "'");
			dao.setRedirectParams(config.getRedirectAttribute(),config.getRedirectSchema());
			dao.setCallbackProcessor(callback);
			dao.setCustObjExceptionList(config.getCustObjExceptionList());
		}
		log.trace("Exit [getUserDAO] -> userDAO = " + dao);
		return dao;
	}

	public void createUser(String orgName, Map<String, String> attributes)
				throws LDAPException {

        throw new LDAPException(LDAPErrorList.OPERATION_NOT_ALLOWED,
                                new String[] {"Create User operation is not supported in this version of LDAP library"});
	}

	public void deleteUser(String orgName, String userIDAttributeName,
				           String userIDValue) throws LDAPException {

        throw new LDAPException(LDAPErrorList.OPERATION_NOT_ALLOWED,
                                new String[] {"Delete User operation is not supported in this version of LDAP library"});
	}

	/**
	 * Synchronized so concurrent initialize calls replace repoMgr and callback one at a time; a
	 * later call overwrites the earlier values.
	 */
	public synchronized void initialize(LDAPRepositoryManager repositoryMgr,
		                                 LDAPCallbackProcessor callback) throws LDAPException {

		log.trace("Enter [initialize]");
		isRepoInitialized = true;
		// Any LDAPRepositoryManager that is not an LDAPRepositoryManagerImpl makes this cast throw
		// ClassCastException.
		repoMgr = (LDAPRepositoryManagerImpl)repositoryMgr;
		this.callback = callback;
		log.debug("(" + Thread.currentThread().getName() + ") User Manager initialized ["+ repoMgr + "][" + callback + "]");
		log.trace("Exit [initialize]");
	}

public Map<String, String> retrieveUser(String orgName, String userIDAttributeName,
				                                String userIDValue, String[] attributes) throws LDAPException {

		log.trace("Enter [retrieveUser] : ldapRefID = " + orgName + ", userIDAttrName = "+ userIDAttributeName + ", userID = " + userIDValue);
		if (!isRepoInitialized) {
			log.error("UserManager is not initialized. Perform Initialization first");
			throw new LDAPException(LDAPErrorList.LDAP_REPO_NOT_CONFIGURED_ERR);
		}
		LDAPUserDAO dao = getUserDAO(orgName);
		try
		{
			LDAPSearchResult result = dao.retrieveUser(userIDAttributeName, userIDValue, orgName, attributes);
			log.debug("# of users returned = " + result.getReturnCount());
			// A zero count becomes USER_NOT_FOUND, with the requested ID value as the message
			// argument.
			if (result.getReturnCount() == 0){
				log.debug("No Users returned from LDAPUserManager");
				throw new LDAPException(LDAPErrorList.USER_NOT_FOUND, new String[] { userIDValue });
			}
			// Only the first row is returned; if the DAO matched several users, the rest are
			// dropped. Keys are the attribute names held in the result.
			Map<String, String> userMap = result.convertToMap().get(0);
			log.debug("Returned User map [" + userMap +"]");
			log.trace("Exit [retrieveUser]");
			return userMap;
		}
		finally
		{
			// Runs on both the return path and the exception path, including the USER_NOT_FOUND
			// thrown above, so the DAO opened in this method is closed either way.
			dao.close();
		}
	}

	public LDAPSearchResult searchUsers(String orgName, String userIDAttributeName,
					                             LDAPSearchCriteria criteria,String[] attributes) throws LDAPException {

		log.trace("Enter [searchUsers] : ldapRefID = " + orgName + ", Search crit = " + criteria);
		if (!isRepoInitialized) {
			log.error("UserManager is not initialized. Perform Initialization first");
			throw new LDAPException(LDAPErrorList.LDAP_REPO_NOT_CONFIGURED_ERR);
		}
		LDAPUserDAO dao = getUserDAO(orgName);
		try{
			LDAPSearchResult result = dao.getAllOrgUsers(orgName,userIDAttributeName,criteria,attributes);
			log.debug("Returned set of user { " + result + "}");
			// Only a null row list counts as not found; a result whose row list is empty is
			// returned to the caller as is.
			if (result.getUsers() == null){
				log.debug("No Users returned from LDAPUserManager");
				throw new LDAPException(LDAPErrorList.USER_NOT_FOUND);
			}
			log.trace("Exit [searchUsers]");
			return result;
		}
		finally
		{
			dao.close();
		}
	}

	public void updateUser(String orgName, String userIDAttributeName,
		                          String userIDValue, Map<String, String> attributes)
		                          throws LDAPException {

			throw new LDAPException(LDAPErrorList.OPERATION_NOT_ALLOWED,
				                        new String[] {"Update User operation is not supported in this version of LDAP library"});

	}

public void updateUserStatus(String orgName, String userIDAttributeName,
				                      String userIDValue, String statusAttributeName, int status)
						        throws LDAPException {

		log.trace("Enter [updateUserStatus]");
		if (!isRepoInitialized) {
			log.error("UserManager is not initialized. Perform Initialization first");
			throw new LDAPException(LDAPErrorList.LDAP_REPO_NOT_CONFIGURED_ERR);
		}
		LDAPUserDAO dao = getUserDAO(orgName);
		try
		{
			int updatedCount = dao.updateUserStatus(userIDAttributeName, userIDValue, orgName,statusAttributeName, status);
			// The count from the DAO is only logged, so an update that touches zero or several
			// entries still returns normally.
			log.trace("Exit [updateUserStatus] : Returned Success? " + (updatedCount == 1));
		}
		finally
		{
			dao.close();
		}
	}

}
