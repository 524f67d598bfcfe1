/*
 * Stand-in for the maker's crypto library, which can't be had: a crypto device that works with keys by label.
 */
package com.quateren.crypto.api;

import java.security.Key;

public interface CryptoAPI {
    byte[] encrypt(String keyLabel, byte[] plainData) throws CryptoUtilException;

    byte[] decrypt(String keyLabel, byte[] cipherData) throws CryptoUtilException;

    /** Returns the key kept under the label, or null when there is none. */
    Key getKey(String keyLabel) throws CryptoUtilException;

    byte[] encryptToB64BytesUsingMasterKey(byte[] plainData) throws CryptoUtilException;

    byte[] decryptToBytesUsingMasterKeyb64(String b64CipherData) throws CryptoUtilException;
}
