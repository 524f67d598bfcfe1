package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.model.LDAPNodeRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LDAPUserDAOFactory {
    private static Logger log = LogManager.getLogger(LDAPUserDAOFactory.class);

    /**
     * Return a LDAPUserDAO object for the specified argument
     *
     * @param ref  Object to return LDAPUserDAo object for
     * @return  LDAPUserDAO, or null if the argument is not an LDAPNodeRef
     */
    public static LDAPUserDAO getUserDAO(Object ref) {
        LDAPUserDAO dao = null;

        if (ref != null) {
            log.trace("Enter [getUserDAO] : ref-class {" + ref.getClass() + "}");
            if (ref instanceof LDAPNodeRef) {
                dao = new LDAPUserDAOImpl((LDAPNodeRef) ref);
            }
        }
        log.trace("Exit [getUserDAO]");
        return dao;
    }
}
