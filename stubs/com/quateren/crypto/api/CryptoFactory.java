/*
 * Stand-in for the maker's crypto library, which can't be had: hands out the software crypto device.
 */
package com.quateren.crypto.api;

import com.quateren.crypto.impl.CryptoDevice;

public class CryptoFactory {
    public static CryptoAPI getDBUtilSoftwareCrypter() throws CryptoUtilException {
        return CryptoDevice.getInstance().getCryptoDevice(CryptoDevice.StorageType.SOFTWARE.toString());
    }
}
