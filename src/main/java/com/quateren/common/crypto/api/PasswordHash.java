/*
 * Contract for password hashing: turn a password into a stored hash string, and check a password
 * against such a string.
 */
package com.quateren.common.crypto.api;

import com.quateren.common.crypto.QuaterenCryptoException;

/**
 * Interface for password operations.
 */
public interface PasswordHash {
    
    /**
     * "BC" is the name under which the Bouncy Castle provider registers itself.
     */
    public static final String DEFAULT_PROVIDER = "BC";

    public abstract String generateHash( String password ) throws QuaterenCryptoException;
    
    public abstract boolean verifyPassword(String plainPassword, String hashValue ) throws QuaterenCryptoException;
    
}
