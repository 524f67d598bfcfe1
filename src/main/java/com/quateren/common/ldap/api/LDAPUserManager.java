package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPSearchCriteria;
import com.quateren.common.ldap.model.LDAPSearchResult;

import java.util.Map;

/**
 * Interface to be implemented for performing LDAP operations
 */
public interface LDAPUserManager {
	
    /**
	 * This is initialize the LDAPUserManager with the  LDAPRepositoryManager using which the LDAP Node
     * references would be obtained and the callback processor to be used, after search operations
     * Node connection can be returned to the repository manager
     * 
	 * @param dataManager  LDAPRepositoryManager.
	 * @param processor LDAPCallbackProcessor can be null in which case there would be no callbacks
	 * 			
	 * @throws LDAPException If there is an error initializing 
	 */
    public void initialize(LDAPRepositoryManager dataManager, LDAPCallbackProcessor processor) throws LDAPException;
	
    /**
	 * Creates a user into LDAP using OrgName to find the right REPOSITORY in
	 * which to add user record.
	 *
	 * @param orgName
	 *            Name of the organization for which user will be created in the
	 *            REPOSITORY. This will search the appropriate node in which to
	 *            perform this operation.
	 * @param user
	 *            Object containing values of the attributes with repository
	 *            mapping
	 * @throws LDAPException
	 */
    public void createUser(final String orgName, Map<String,String> user) throws LDAPException;

	/**
	 * Updates a user in LDAP with information provided in the parameter.
	 * Attributes with null value would be ignored and would be not be
	 * considered for update operation. Attributes should always be valid with
	 * respect to what mapping exists in the repository.
	 *
	 * @param orgName
	 *            Name of the organization in REPOSITORY to be searched for
	 *            update operation (required)
	 * @param userName
	 *            Username of the user to look for in the given organization.
	 *            (Optional. Atleast one of userName or userId required)
	 * @param userId
	 *            Unique id of the user, generally represented by User ID mapped
	 *            in the repository. (Optional. Atleast one of userName or
	 *            userId required)
	 * @param user
	 *            Object containing values of the attributes with repository
	 *            mapping. In case of LDAP AD password if modified needs to be
	 *            supplied in AD required hex form.
	 * @throws LDAPException
	 */
    public void updateUser(final String orgName, final String userName, final String userId, Map<String,String> user) throws LDAPException;
    
	/**
	 * Updates a user's status in REPOSITORY.
	 *
	 * @param orgName
	 *            Name of the organization in REPOSITORY to be searched for
	 *            update operation (required)
	 * @param userName
	 *            Name of the attribute that identifies the user, e.g. uid (required)
	 * @param userId
	 *            Value of that attribute for the user (required)
	 * @param status
	 *            Name of the status attribute to write, e.g. userAccountControl
	 * @param reasonCode
	 *            Status value written into that attribute of every matching entry
	 * @throws LDAPException
	 */
    public void updateUserStatus(final String orgName, final String userName, final String userId, final String status, int reasonCode) throws LDAPException;
    
	/**
	 * Deletes a user's entry from REPOSITORY.
	 *
	 * @param orgName
	 *            Name of the organization in REPOSITORY to be searched for
	 *            deletion (required)
	 * @param userName
	 *            Username of the user to be found in the given organization for
	 *            deletion.(Optional. Atleast one of userName or userId required)
	 * @param userId
	 *            Unique identifier of the user, present as a field in user's
	 *            entry in REPOSITORY.(Optional. Atleast one of userName or
	 *            userId required)
	 * @throws LDAPException
	 */
    public void deleteUser(final String orgName, final String userName, final String userId) throws LDAPException;
    
	/**
	 * Retrieves a user from REPOSITORY based on provided parameters and attributes to be read
	 *
	 * @param orgName
	 *            Name of the organization in REPOSITORY to be searched for user
	 * @param userName
	 *            Username of the user to be found in organization. (Optional:
	 *            Atleast one of userName and/or userId)
	 * @param userId
	 *            Unique identifier of the user, present in the REPOSITORY.
	 *            (Optional: Atleast one of userName and/or userId)
	 * @param attributes
	 *            list of attributes to be found
	 * @return Map of attribute name and value from directory.
	 * @throws LDAPException
	 */
    public Map<String,String> retrieveUser(final String orgName, final String userName, final String userId, String[] attributes) throws LDAPException;
    
	/**
	 *
	 * Retrieves user based on provide search criteria and attributes
	 *
	 * @param orgName
	 *            Organization ID string.
	 *
	 * @param searchBase
	 *            Base in LDAP which needs to be searched. This is optional and
	 *            can be extracted from <code>orgName</code>
	 *
	 * @param searchCriteria
	 *            Search constraints on attribute/value combination. This would be '=' search cpmstraints.
	 *
	 * @param attributes
	 *            list of attributes to be found
	 *
	 * @throws LDAPException
	 */
    public LDAPSearchResult searchUsers (final String orgName, final String searchBase, LDAPSearchCriteria searchCriteria, String[] attributes) throws LDAPException;

}
