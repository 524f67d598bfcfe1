/*
 * Hands out the package-private LDAP manager implementations behind their public interfaces. Each
 * method builds a new instance on every call and caches nothing. State such as a repository
 * manager's initialization therefore belongs to the returned object alone.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPAuthenticationManager;
import com.quateren.common.ldap.api.LDAPCustomOperations;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.api.LDAPRepositoryManager;
import com.quateren.common.ldap.api.LDAPUserManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LDAPManagerFactory {

    private final static Logger log = LogManager.getLogger(LDAPCustomOperations.class);
    private static final String CUSTOM_OPERATION_CLASS = "CMN.CustomOperation.class";


    public static LDAPRepositoryManager produceLDAPRepositoryManager() throws LDAPException {
        return new LDAPRepositoryManagerImpl();
    }

    public static LDAPUserManager produceLDAPUserManager() throws LDAPException {
        return new LDAPUserManagerImpl();
    }

    public static LDAPAuthenticationManager produceLDAPAuthenticationManager() throws LDAPException {
        return new LDAPAuthenticationManagerImpl();
    }

    /**
     * Returns the default implementation on every call; no other class is chosen here.
     */
    public static LDAPCustomOperations produceLDAPCustomOperationClass() throws LDAPException {
        return new LDAPCustomOperationsImpl();

    }
}
