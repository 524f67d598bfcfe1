package com.quateren.common.crypto.api;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.PBEHMACSHA1Hash;
import com.quateren.common.crypto.SimpleSHA1Hash;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory class for password hash operations.
 */
public class PasswordHashFactory {

    // default logger
    private static Logger logger = LogManager.getLogger(PasswordHashFactory.class);
    private static final String HASH_DELIMITER = ":";

    /**
     * Method returns a PasswordHash implementation depending on the hash provided.
     * If the hash contains colon, the current implementation is returned.
     * If it does not contain colon, it means the hash being used is in SHA1_SIMPLE
     * implementation so this implementation is returned.
     * 
     * @param hash
     *            a valid hash string or null value
     * @return the exact implementation of the interface depending on value of
     *         hash.
     */
    public static PasswordHash getPasswordHash(String hash) throws QuaterenCryptoException {
        return getPasswordHash(hash, PasswordHash.DEFAULT_PROVIDER );
    }
    
    public static PasswordHash getPasswordHash(String hash, String provider) throws QuaterenCryptoException {
        
        if (provider == null || provider.trim().length() == 0) {
            throw new QuaterenCryptoException(CommonErrorCode.MISSING_INPUT_PARAM , new String[]{"provider"});            
        }
        
        // if hash is not specified, current implementation is returned.
        if (hash == null || hash.trim().length() == 0) {
            logDebug("Returning current password hash implementation.");
            return getCurrentPasswordHash(provider);
        } 
                
        // if hash is in new style/current implementation, return it.
        int index = hash.indexOf(HASH_DELIMITER);
        
        if (index < 0) {
            // simple sha1 implementation
            logDebug("Returning SimpleSHA1Hash implementation.");
            return SimpleSHA1Hash.getInstance(provider);
        } 
        
        // anything else is in sha1 password based encryption implementation        
        logDebug("Returning PBEHMACSHA1Hash implementation.");
        return PBEHMACSHA1Hash.getInstance(provider);
    }

    /**
     * Returns the current PasswordHash implementation using default crypto provider.
     * 
     * @return the current PasswordHash implementation
     */
    public static PasswordHash getCurrentPasswordHash() throws QuaterenCryptoException {
        
        
        logDebug("Returning PBEHMACSHA1Hash implementation.");
        return PBEHMACSHA1Hash.getInstance(PasswordHash.DEFAULT_PROVIDER);
    }

    /**
     * Returns the current PasswordHash implementation using the provided crypto provider.
     * 
     * @param provider
     *      The crypto provider.
     * @return the current PasswordHash implementation
     */    
    public static PasswordHash getCurrentPasswordHash(String provider) throws QuaterenCryptoException  {        
                
        
        logDebug("Returning PBEHMACSHA1Hash implementation.");
        return PBEHMACSHA1Hash.getInstance(provider);
    }

    /**
     * Helper method to log debug messages.
     * @param message the message to log
     */
    private static void logDebug(String message) {
        logger.debug(message);
    }
}
