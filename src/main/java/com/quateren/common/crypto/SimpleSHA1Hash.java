/*
 * Hashes a password by passing it to SecureStoreUtil.hashDataB64, with no salt, so equal passwords
 * always give equal stored strings. It checks a password by hashing it again and comparing the
 * result with the stored string. One shared instance is created on first use through getInstance.
 */
package com.quateren.common.crypto;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.crypto.api.PasswordHash;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;

/**
 * Helper class to store passwords using a simple, unsalted hash.
 */
public class SimpleSHA1Hash implements PasswordHash {

    private static SimpleSHA1Hash instance = null;

    private String providerName = DEFAULT_PROVIDER;

    /**
     * A null or blank name leaves DEFAULT_PROVIDER in place.
     */
    private SimpleSHA1Hash(String providerName ) {
        if (providerName != null && providerName.trim().length() > 0) {
            this.providerName = providerName;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the provider given on
     * the first call is kept, and later arguments have no effect.
     */
    public static synchronized PasswordHash getInstance( String providerName ) {
        if (instance == null) {
            instance = new SimpleSHA1Hash(providerName);
        }

        return instance;
    }


    public String generateHash(String password) throws QuaterenCryptoException {

        try {
            return SecureStoreUtil.hashDataB64(password);
        } catch (CryptoUtilException e) {
            // Utility failures are rethrown as a HASHING_ERROR QuaterenCryptoException, with the
            // original exception as the cause.
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        }
    }


    public boolean verifyPassword(String plainPassword, String hashvalue) throws QuaterenCryptoException {
        String inputHash = generateHash(plainPassword);
        // Compares the whole encoded strings exactly, so the stored value must be in the same
        // encoding with no extra whitespace.
        if (inputHash.equals(hashvalue)) {
            return true;
        }

        return false;
    }
}
