package com.quateren.common.ldap.model;

/*
 * Enum type for user status in LDAP that maps LDAP status of the user to the
 * application user status
 */
public enum LDAPUserStatus {

    /**
     * ACTIVE carries 1 and INACTIVE carries 0.
     */
    ACTIVE(1), INACTIVE(0);

    int statusValue;

    LDAPUserStatus(int status){
        this.statusValue = status;
    }

    public int getLdapStatus(){
        return statusValue;
   }

}
