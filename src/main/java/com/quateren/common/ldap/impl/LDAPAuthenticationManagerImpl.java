/*
 * Authenticates a user against a directory in two binds. First, a pooled context opened with the
 * configuration's own login looks up the user's DN and status through a user DAO. Then an unpooled
 * context is opened with that DN and the supplied credential. The pooled context is released in
 * the finally block whatever the outcome, and tryAuth releases the second one itself. An empty
 * credential, a non-active status or a missing DN each end in a FAILURE result before the second
 * bind.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPAuthenticationManager;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;
import com.quateren.common.ldap.model.LDAPUserAuthResult;
import com.quateren.common.ldap.model.LDAPUserStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LDAPAuthenticationManagerImpl implements LDAPAuthenticationManager {

	private static final Logger log = LogManager.getLogger(LDAPAuthenticationManagerImpl.class);
	/**
	 * A single shared connection manager, fetched once when the class loads and used by every
	 * instance of this class.
	 */
	private static LDAPConnectionManagerImpl ldapConnectionMgr = LDAPConnectionManagerImpl.getInstance();

	@Override
	public LDAPUserAuthResult authenticateUser(
			LDAPConfiguration config, String userIDAttributeName,
			String userID, Object credential)
			throws LDAPException {

		log.trace("Enter [authenticateUser]");
		final LDAPUserAuthResult authResult = new LDAPUserAuthResult();

		// A null credential or the empty string fails at once, so an empty password never reaches
		// a bind.
		if (credential == null || (credential instanceof String && "".equals(credential))) {
			log.error("Invalid credential!");
			authResult.setResult(LDAPUserAuthResult.LDAPAuthStatus.FAILURE);
			return authResult;
		}

		LDAPNodeRef ldapRef = null;

		try {
			ldapRef = ldapConnectionMgr.getContextNode(config);

			String userDN = null;
			String status = null;

			if (ldapRef != null) {
				LDAPUserDAO userDAO = LDAPUserDAOFactory.getUserDAO(ldapRef);

				if (config!=null)
				{
					log.debug("Setting redirect params Attribute:'" + config.getRedirectAttribute() + "' & Schema:'" + config.getRedirectSchema() + "'");
					userDAO.setRedirectParams(config.getRedirectAttribute(), config.getRedirectSchema());
				}

				Map<String, String> userAttrs = new HashMap<String, String>();
				userDN = userDAO.getUserDn(config, userIDAttributeName, userID, userAttrs);
				// getUserDn fills userAttrs as a side effect. A missing STATUS entry counts as
				// active, so a user with no status value passes the next check.
				status = userAttrs.get("STATUS");
				if (status == null)
					status = LDAPUserStatus.ACTIVE.toString();
			}
			// equalsIgnoreCase(null) is false, so when no context node came back and status is
			// still null, the result is FAILURE. Any status other than the ACTIVE name, in any
			// letter case, also fails.
			if (!LDAPUserStatus.ACTIVE.toString().equalsIgnoreCase(status)) {
				log.info("Authentication failed, User :" + userDN + " is not active.");
				authResult.setResult(LDAPUserAuthResult.LDAPAuthStatus.FAILURE);
				return authResult;
			}

			// A blank DN such as three spaces is rejected too, because trim leaves zero
			// characters.
			if (userDN == null || userDN.trim().length() == 0) {
				log.info("Authentication failed, no user DN found for user : " + userID);
				authResult.setResult(LDAPUserAuthResult.LDAPAuthStatus.FAILURE);
				return authResult;
			}

			// authenticate
			boolean auth = tryAuth(config, userDN, (String)credential);
			if (auth) {
				authResult.setResult(LDAPUserAuthResult.LDAPAuthStatus.SUCCESS);
				log.info("Authentication successful for user : " + userDN);
			} else {
				authResult.setResult(LDAPUserAuthResult.LDAPAuthStatus.FAILURE);
				log.info("Authentication failed for user : " + userDN);
			}
		} finally {
			log.trace("Exit [authenticateUser]");
			ldapConnectionMgr.releaseContextNode(ldapRef);
		}

		return authResult;
	}

	private boolean tryAuth(LDAPConfiguration config, String username,
							String credential) throws LDAPException {

		// use config to auth the user in directory.
		LDAPConfiguration cfg = (LDAPConfiguration)config.clone();
		// The login name and password are set on the object returned by clone(), so config itself
		// keeps the account used for the lookup bind.
		cfg.setLoginName(username);
		cfg.setLoginPassword(credential);

		LDAPNodeRef nodeRef = null;
		try {
			// a failed bind surfaces as an LDAPException
			nodeRef = ldapConnectionMgr.getUnPooledContextNode(cfg);
		}
		finally {
			if (nodeRef != null) {
				ldapConnectionMgr.releaseContextNode(nodeRef);
			}
		}
		// Reaching this line means the bind returned without throwing. A rejected credential
		// therefore leaves authenticateUser as an LDAPException rather than as a FAILURE result.
		return true;
	}
}
