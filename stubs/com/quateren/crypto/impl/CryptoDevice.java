/*
 * Stand-in for the maker's crypto library, which can't be had. Software storage does real triple DES (or
 * whatever algorithm a stored key has) with the keys of the secure store; a hardware device (HSM) is not
 * rebuilt and is never configured.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoUtilException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class CryptoDevice {
    public enum StorageType { SOFTWARE, HARDWARE }

    private static final CryptoDevice INSTANCE = new CryptoDevice();
    private static final CryptoAPI SOFTWARE = new SoftwareCrypter();

    public static CryptoDevice getInstance() throws CryptoUtilException {
        SecureStoreUtil.initVPASCryptoUtil();
        return INSTANCE;
    }

    public StorageType getDefaultStorageType() {
        return StorageType.SOFTWARE;
    }

    public boolean isHardwareDeviceConfigured() {
        return false;
    }

    public CryptoAPI getCryptoDevice(String storage) throws CryptoUtilException {
        if (StorageType.SOFTWARE.toString().equals(storage)) {
            return SOFTWARE;
        }
        throw new CryptoUtilException("", "No crypto device configured for storage " + storage);
    }

    /** Cipher text is the random IV followed by the CBC/PKCS5 output of the key's own algorithm. */
    private static class SoftwareCrypter implements CryptoAPI {
        public byte[] encrypt(String keyLabel, byte[] plainData) throws CryptoUtilException {
            Key key = requireKey(keyLabel);
            try {
                Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
                byte[] iv = new byte[cipher.getBlockSize()];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(plainData);
                byte[] out = Arrays.copyOf(iv, iv.length + body.length);
                System.arraycopy(body, 0, out, iv.length, body.length);
                return out;
            } catch (GeneralSecurityException e) {
                throw new CryptoUtilException("", "Encryption with key " + keyLabel + " failed", e);
            }
        }

        public byte[] decrypt(String keyLabel, byte[] cipherData) throws CryptoUtilException {
            Key key = requireKey(keyLabel);
            try {
                Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
                int ivLength = cipher.getBlockSize();
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherData, 0, ivLength));
                return cipher.doFinal(cipherData, ivLength, cipherData.length - ivLength);
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new CryptoUtilException("", "Decryption with key " + keyLabel + " failed", e);
            }
        }

        public Key getKey(String keyLabel) throws CryptoUtilException {
            return SecureStoreUtil.getKey(keyLabel);
        }

        public byte[] encryptToB64BytesUsingMasterKey(byte[] plainData) throws CryptoUtilException {
            return java.util.Base64.getEncoder().encode(encrypt(SecureStoreUtil.getMasterKeyLabel(), plainData));
        }

        public byte[] decryptToBytesUsingMasterKeyb64(String b64CipherData) throws CryptoUtilException {
            return decrypt(SecureStoreUtil.getMasterKeyLabel(), java.util.Base64.getMimeDecoder().decode(b64CipherData));
        }

        private Key requireKey(String keyLabel) throws CryptoUtilException {
            Key key = getKey(keyLabel);
            if (key == null) {
                throw new CryptoUtilException(CryptoUtilException.KEY_LABEL_NOT_FOUND, "Key label not found: " + keyLabel);
            }
            return key;
        }
    }
}
