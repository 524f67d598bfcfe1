package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;

/**
 * Hands out nodes bound to an LDAP server and takes them back. Callers assume each getContextNode
 * call gives a new node, so each node should go back through releaseContextNode.
 */
public interface LDAPConnectionManager {

	/**
	 * This API API is to be used for providing a node reference. The node connecting to the end LDAP server. 
	 * <BR>
	 * <B>Note:</B> There is an assumption that multiple calls to this API would provide different or new nodes. 
	 * @param config LDAP configuration of the server to connect to
	 * @return Reference to the node connected to the LDAP server
	 * @throws LDAPException If the node cannot be obtained.
	 */
	public LDAPNodeRef getContextNode(LDAPConfiguration config) throws LDAPException;
	
	
	/**
	 * This  API is to be used for releasing the LDAPnode object that is currently bound to the context object.    
	 * @param ref  Valid object referring to the bound LDAP node. It cannot be null
	 * @throws LDAPException
	 */
	public void releaseContextNode(LDAPNodeRef ref) throws LDAPException;
}
