package com.quateren.common.ldap.impl;

import com.quateren.common.ldap.model.LDAPNodeRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LDAPUserDAOFactory {
    private static Logger log = LogManager.getLogger(LDAPUserDAOFactory.class);

    /**
     * Return a LDAPUserDAO object for the specified argument
     *
     * @param type  Object to return LDAPUserDAo object for
     * @return  LDAPUserDAO, or null if the argument is not an LDAPNodeRef
     */
    public static LDAPUserDAO getUserDAO(Object type) {
        LDAPUserDAO dao = null;

        if (type != null) {
            log.trace("Enter [getUserDAO] : ref-class {" + type.getClass() + "}");
            if (type instanceof LDAPNodeRef) {
                dao = new LDAPUserDAOImpl((LDAPNodeRef) type);
            }
        }
        log.trace("Exit [getUserDAO]");
        return dao;
    }
}
