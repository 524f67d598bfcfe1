package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPConfiguration;
import com.quateren.common.ldap.model.LDAPNodeRef;

import java.util.List;

/**
 * Interface to be implemented for performing LDAP AD repository operations.
 */
public interface LDAPRepositoryManager {

	/**
	 * Initializes the repository.
	 * 
	 * @param repositoryName Repository name 
	 * @param repositoryDetails Details for the repository.
	 * @throws LDAPException If initialization of the repository encounters and error.
	 */
    public void initialize(String repositoryName, LDAPConfiguration repositoryDetails) throws LDAPException;
    
    /**
     * Lists attribute names present in the repository.
     * LDAPCustomOperations.filterRepositoryAttributes narrows this list to those used for
     * validation and authentication.
     */
    public List<String> getRepositoryAttributes() throws LDAPException;

    /**
     * Attribute names for one object class. These are expected only after initialize, as
     * LDAP_REPO_NOT_CONFIGURED_ERR marks.
     */
    public List<String> getAttributes(String objectClass) throws LDAPException;
    
	/**
	 * This API  is used for obtaining the NODE object which can be used for performing operations on the repository.
	 *  
	 * <BR>It is strongly suggested that the number of connections would be pre-defined and it would not be too high on the 
	 * configuration parameters.     
	 * 
	 * @return Node object which can be used for performing actual operations on the repository.  
	 * @throws LDAPException If there is an error forming the node object. 
	 */
    public LDAPNodeRef getLDAPNodeReference() throws LDAPException;
}
