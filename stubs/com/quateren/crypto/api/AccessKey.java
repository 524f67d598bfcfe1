/*
 * Stand-in for the maker's crypto library, which can't be had: names the secure store key that protects
 * global key labels. The label is the setting AccessKeyLabel of [quateren/securestore] in the common ini.
 */
package com.quateren.crypto.api;

import com.quateren.crypto.impl.SecureStoreUtil;

public class AccessKey {
    public static String getSecretKey() throws CryptoUtilException {
        return SecureStoreUtil.getSetting("AccessKeyLabel");
    }
}
