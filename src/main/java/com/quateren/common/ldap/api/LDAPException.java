package com.quateren.common.ldap.api;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.NoticeCode;

/**
 * Exceptions thrown by the LDAP Manager are a descendant of QuaterenCommonException.
 */
public class LDAPException extends QuaterenCommonException {
  
    // Unique ID for serialization.
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor for LDAPException
     * 
     * @param noticeCode The error code
     */
    public LDAPException(NoticeCode noticeCode) {
        // For codes whose message has no {0}, such as CONTEXT_ERR.
        super(noticeCode);
    }

    /**
     * Constructor for LDAPException
     * 
     * @param noticeCode The error code
     * @param cause The actual exception that caused commmon error condition
     */
    public LDAPException(NoticeCode noticeCode, Throwable cause) {
        // Keeps the underlying exception as the cause.
        super(noticeCode, cause);
    }
    
    /**
     * Constructor for LDAPException
     * @param noticeCode     The error code
     * @param messageVars    The values to be subtituted into the error message
     */
    public LDAPException(NoticeCode noticeCode, String[] messageVars) {
        // Use this for codes whose message holds {0}, e.g. USER_NOT_FOUND with new
        // String[]{userName}. The array order follows the placeholder numbers.
        super(noticeCode, messageVars);
    }
    
    /**
     * 
     * Constructor for LDAPException
     * 
     * @param noticeCode The error code
     * @param messageVars The values to be subtituted into the error message
     * @param cause The actual exception that caused commmon error condition
     */
    public LDAPException(NoticeCode noticeCode, String[] messageVars, Throwable cause) {
        super(noticeCode, messageVars, cause);
    }
}
