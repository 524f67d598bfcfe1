package com.quateren.common.crypto;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.NoticeCode;

/**
 * Checked exception for the crypto helpers. The NoticeCode selects the error message, msgvars fill
 * that message's substitution strings, and a nested Throwable keeps the lower-level cause.
 */
public class QuaterenCryptoException extends QuaterenCommonException {
    /**
     * Fixed so that serialized instances stay readable for as long as the class's fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs an exception object given a notice code
     * @param nc The notice code object that determines the error message returned
     */
    public QuaterenCryptoException(NoticeCode nc) {
        super(nc);
    }
    
    /**
     * Constructs an exception object given a notice code and details about a nested exception Use this method when
     * the exception to be chained is a sub-class of an Exception
     * @param nc The notice code object that determines the error message returned.
     * @param t The Throwable that is to be nested inside.
     */
    public QuaterenCryptoException(NoticeCode nc, Throwable t) {
        super(nc, t);
    }
    
    /**
     * Constructs an exception object given a notice code and substitution strings for the error message.
     * @param nc The notice code object that determines the error message returned.
     * @param msgvars The notice code dependent substitution strings for the error message.
     */
    public QuaterenCryptoException(NoticeCode nc, String[] msgvars) {
        super(nc, msgvars);
    }
    
    /**
     * Constructs an exception object given a notice code, substitution strings for the error message and nested
     * exception. Use this method when the exception to be chained is a sub-class of an Exception.
     * @param nc The notice code object that determines the error message returned.
     * @param msgvars The notice code dependent substitution strings for the error message
     * @param t The Throwable that is to be nested inside
     */
    public QuaterenCryptoException(NoticeCode nc, String[] msgvars, Throwable t) {
        super(nc, msgvars, t);
    }
}
