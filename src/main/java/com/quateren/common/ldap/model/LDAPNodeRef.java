/*
 * Carries a single JNDI DirContext, set and read by reference without checks.
 */
package com.quateren.common.ldap.model;

import javax.naming.directory.DirContext;

public class LDAPNodeRef {
	
	DirContext contextNode;

	public void setContextNode (DirContext contextNode) {
		this.contextNode = contextNode;
	}
	
	public DirContext getContextNode() {
		return this.contextNode;
	}
}
