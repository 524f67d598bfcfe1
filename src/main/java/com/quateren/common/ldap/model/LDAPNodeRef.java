package com.quateren.common.ldap.model;

import javax.naming.directory.DirContext;

/**
 * Holds the JNDI DirContext the DAOs operate on.
 */
public class LDAPNodeRef {
	
	DirContext ctxSource;

	public void setContextNode (DirContext source) {
		this.ctxSource = source;
	}
	
	public DirContext getContextNode() {
		return this.ctxSource;
	}
}
