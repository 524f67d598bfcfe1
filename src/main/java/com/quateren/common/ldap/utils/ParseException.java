package com.quateren.common.ldap.utils;

import com.quateren.common.api.NoticeCode;
import com.quateren.common.ldap.api.LDAPException;

/*
 * A user search string that cannot be turned into an LDAP filter.
 */
public class ParseException extends LDAPException {

    private static final long serialVersionUID = 1L;

    public ParseException(NoticeCode noticeCode, String[] messageVars) {
        super(noticeCode, messageVars);
    }
}
