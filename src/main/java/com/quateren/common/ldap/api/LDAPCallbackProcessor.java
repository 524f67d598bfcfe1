package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPSearchResult;

/**
 * Interface for processing the callback provided by LDAP provider.
 */
public interface LDAPCallbackProcessor  {

    /**
     * The LDAPUserManager implementation should call this method whenever a new LDAPSearchResult
     * object is created or the LDAPSearchResult object is reset. 
     *  
     * @param result  LDAPSearchResult object which contains the result from LDAP and the LDAPContext 
     * and LDAPNodeRef which is currently being used for the search.
     *
     * @throws LDAPException If the result cannot be used for initialization
     */
    public void init(LDAPSearchResult result) throws LDAPException;

    /**
     * This method should be called by the LDAPUserManager implementation whenever a 
     * search result is formed to be provided back to the callback processor.  
     *
     * @throws LDAPException If there is any error in processing the result
     */
    public void process() throws LDAPException;
    
}
