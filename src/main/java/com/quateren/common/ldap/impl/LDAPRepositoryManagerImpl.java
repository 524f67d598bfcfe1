/*
 * Holds one LDAP repository's configuration and answers attribute queries through a user DAO.
 * initialize must run first: it records the reference ID, schema and configuration and opens a
 * pooled context node. Every other public method checks the flag and throws
 * LDAP_NODE_NOT_CONFIGURED_ERR until then. Each query builds a fresh DAO over the stored node, set
 * up with the redirect settings and the custom object exception list from the configuration.
 */
package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.api.LDAPRepositoryManager;
import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LDAPRepositoryManagerImpl implements LDAPRepositoryManager {
    private static Logger _logger = LogManager.getLogger(LDAPRepositoryManagerImpl.class);
    private LDAPConnectionManagerImpl _connMgr = null;
    private boolean _isInitialized = false;
    /**
     * Opened by initialize and shared by every DAO built in getUserDAO; nothing in this class
     * releases it.
     */
    private LDAPNodeRef _ldapNodeRef = null;
    private LDAPConfiguration _ldapConfig = null;
    private String _ldapSchema = null;
    private String _ldapRefId = null;

    protected LDAPRepositoryManagerImpl() throws LDAPException {
    }

    public List<String> getRepositoryAttributes() throws LDAPException {
        _logger.trace("Enter [getRepositoryAttributes]");
        checkInitialized();
        LDAPUserDAO dao = getUserDAO();
        _logger.debug("(" + Thread.currentThread().getName() + ")schema '" + _ldapSchema + "'");
        // Uses the schema stored at initialization, while getAttributes takes the schema from its
        // argument.
        List<String> repoAttrs = dao.getRepositoryAttributes(_ldapRefId, _ldapSchema);
        _logger.trace("Exit [getRepositoryAttributes]");
        return repoAttrs;
    }
    
    public List<String> getAttributes(String iSchema) throws LDAPException{
		_logger.trace("Enter [getRepositoryAttributes]");
		checkInitialized();
		LDAPUserDAO dao = getUserDAO();
		_logger.debug("("+Thread.currentThread().getName() + ")schema '" + iSchema + "'");
		List<String> repoAttrs = dao.getRepositoryAttributes(_ldapRefId, iSchema);
		_logger.trace("Exit [getRepositoryAttributes]");
		return repoAttrs;
    }

    public LDAPNodeRef getLDAPNodeReference() throws LDAPException {
        _logger.trace("Enter [getLDAPNodeReference] : " + _ldapRefId);
        checkInitialized();
        _logger.trace("Exit [getLDAPNodeReference] : " + _ldapRefId);
        // a new (pooled) node per call: the user manager's DAO closes the node it is given
        return _connMgr.getContextNode(_ldapConfig);
    }

    /**
     * Package-private, so only classes in this package can read the stored configuration.
     */
    LDAPConfiguration getLDAPConfiguration() throws LDAPException {
        _logger.trace("Enter [getLDAPConfiguration] : " + _ldapRefId);
        checkInitialized();
        _logger.trace("Exit [getLDAPConfiguration] : " + _ldapRefId);
        return _ldapConfig;
    }

    private void checkInitialized() throws LDAPException {
        if (!_isInitialized) {
            _logger.error("Repository is not initialized. Perform Initialization first");
            throw new LDAPException(LDAPErrorList.LDAP_NODE_NOT_CONFIGURED_ERR);
        }
    }

    public void initialize(String iLDAPRefID, LDAPConfiguration iLDAPConfig) throws LDAPException {
        _logger.trace("Enter [initialize] : " + iLDAPRefID + iLDAPConfig);

        // A second call returns before reading its arguments, so the first configuration stays in
        // force.
        if (_isInitialized) {
            return;
        }

        if (_connMgr == null) {
            _logger.debug("("+Thread.currentThread().getName()+")Configuring LDAPConnectionMgr for getting ContextSource");
            _connMgr = LDAPConnectionManagerImpl.getInstance();
        }

        _ldapSchema = iLDAPConfig.getSchemaName();
        _ldapRefId = iLDAPRefID;
        _ldapConfig = iLDAPConfig;
        // If opening the node throws, the flag stays false and initialize can be called again.
        _ldapNodeRef = _connMgr.getContextNode(iLDAPConfig);
        _isInitialized = true;
        _logger.trace("Exit [initialize] : " + iLDAPRefID + iLDAPConfig);
    }

    private LDAPUserDAO getUserDAO() throws LDAPException {
        _logger.trace("Enter [getUserDAO]");
        // A new DAO is built on each call, so settings changed on one DAO never carry into the
        // next.
        LDAPUserDAO dao = LDAPUserDAOFactory.getUserDAO(_ldapNodeRef);

		//	DAO Will be refreshed whenever getUserDAO is invoked
        if (_ldapConfig!=null)
		{
			_logger.debug("Setting redirect params Attribute:'"+_ldapConfig.getRedirectAttribute()+"' & Schema:'"+_ldapConfig.getRedirectSchema() + "'");
			dao.setRedirectParams(_ldapConfig.getRedirectAttribute(), _ldapConfig.getRedirectSchema());
            dao.setCustObjExceptionList(_ldapConfig.getCustObjExceptionList());
		}

        _logger.trace("Exit [getUserDAO]");
        return dao;
    }
}
