package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPUserAuthResult;

/**
 * Interface to be implemented for performing LDAP authentication.
 */
public interface LDAPAuthenticationManager {
	
	/**
	 * Authenticates the user with provided credentials against the REPOSITORY.
	 * Only one of authToken or password should be supplied. Supply null for the one not to be used.
	 *
	 * @param repository
	 *            Configuration of the LDAP from which user needs to be
	 *            authenticated
	 * @param username
	 *            Actual username of the user
	 * @param password
	 *            Plain text password or hashed representation of the password
	 *            as stored in the repository
	 * @param authToken
	 *            Token which represents authenticated identity (e.g. SPNEGO auth token).
	 * @return Returns Object which provides details of the user that can be stored in Session.
	 * @throws LDAPException
	 */
	public abstract LDAPUserAuthResult authenticateUser(
			LDAPConfiguration repository, String username, String password,
			Object authToken) throws LDAPException;

}
