/*
 * Default custom-operations hook. initialize checks once that a context can be opened for the
 * given configuration, and filterRepositoryAttributes passes the attribute list through unchanged.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPCustomOperations;
import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.model.LDAPConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * user to modify the behavior of ldap call
 *
 */
class LDAPCustomOperationsImpl implements LDAPCustomOperations {
    private static final Logger log = LogManager.getLogger(LDAPCustomOperationsImpl.class);

    /**
     * Set only after the test node was opened and released, so a failed initialize can be called
     * again.
     */
    private boolean isInitalized = false;
    private String ldapRefID;
    private LDAPConfiguration config;

    @Override
    public void initialize(String iLdapRefID, LDAPConfiguration iLDAPConfig) throws LDAPException {

        log.trace("Enter [initialize]");
        // Checked before the initialized flag, so a null configuration is rejected even on later
        // calls.
        if (iLDAPConfig == null) {
            throw new LDAPException(LDAPErrorList.CONFIG_PARAM_MISSING_ERROR, new String[] {"LDAPConfiguration"});
        }

        // Later calls keep the first reference ID and configuration; their arguments are ignored.
        if (isInitalized) {
            return;
        }
        this.ldapRefID = iLdapRefID;
        this.config = iLDAPConfig;
        // get a reference of the connection manager.
        LDAPConnectionManagerImpl connMgr = LDAPConnectionManagerImpl.getInstance();

        log.debug("Initializing LDAP Node with ref-id '" + this.ldapRefID + "'' & LDAP Config [" + this.config + "]");
        // open a node with the provided config object, and release it at once.
        connMgr.releaseContextNode(connMgr.getContextNode(this.config));
        isInitalized = true;
        log.trace("Exit [initialize]");
    }

    @Override
    public List<String> filterRepositoryAttributes(List<String> iRepositoryAttrs) throws LDAPException {
        log.trace("Enter [getRepositoryAttributes]");
        //Default implementation, simply return the same list
        log.debug("Default implementation, returning the same set of attributes");
        log.trace("Exit [getRepositoryAttributes]");
        // Returns the caller's own list object, so null in gives null out.
        return iRepositoryAttrs;
    }


}
