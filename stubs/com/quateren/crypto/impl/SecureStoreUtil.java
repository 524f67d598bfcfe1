/*
 * Stand-in for the maker's secure store, which can't be had: a PKCS12 key store file that the setup script
 * makes with keytool. Its path is the setting File of [quateren/securestore] in the common ini (default
 * $QUATEREN_HOME/conf/securestore.p12); its password is the environment variable QUATEREN_SECURESTORE_PASSWORD.
 * Secrets (such as a database password, kept under the database user name) are imported with keytool -importpass.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecureStoreUtil {
    private static final String SECTION = "quateren/securestore";
    private static KeyStore keyStore;
    private static char[] password;

    public static synchronized void initVPASCryptoUtil() throws CryptoUtilException {
        if (keyStore != null) {
            return;
        }
        String file = getOptionalSetting("File");
        if (file == null) {
            file = System.getenv("QUATEREN_HOME") + "/conf/securestore.p12";
        }
        String secret = System.getenv("QUATEREN_SECURESTORE_PASSWORD");
        if (secret == null) {
            throw new CryptoUtilException("", "QUATEREN_SECURESTORE_PASSWORD is not set");
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, secret.toCharArray());
            password = secret.toCharArray();
            keyStore = store;
        } catch (Exception e) {
            throw new CryptoUtilException("", "Cannot open the secure store " + file, e);
        }
    }

    /** Returns the secret kept under the name, or null when there is none. */
    public static String getKeyValue(String name, boolean b) throws CryptoUtilException {
        Key key = getKey(name);
        return key == null ? null : new String(key.getEncoded(), StandardCharsets.UTF_8);
    }

    public static String getMasterKeyLabel() throws CryptoUtilException {
        return getSetting("MasterKeyLabel");
    }

    public static String hashDataB64(String data) throws CryptoUtilException {
        if (data == null) {
            throw new CryptoUtilException("", "No data to hash");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoUtilException("", "SHA-1 is not available", e);
        }
    }

    /** Returns the key kept under the label, or null when there is none. */
    static synchronized Key getKey(String label) throws CryptoUtilException {
        initVPASCryptoUtil();
        try {
            return label == null ? null : keyStore.getKey(label, password);
        } catch (Exception e) {
            throw new CryptoUtilException("", "Cannot read " + label + " from the secure store", e);
        }
    }

    /** Returns a setting of the secure store section of the common ini; a missing one is an error. */
    public static String getSetting(String name) throws CryptoUtilException {
        String value = getOptionalSetting(name);
        if (value == null || value.trim().length() == 0) {
            throw new CryptoUtilException("", name + " is missing in [" + SECTION + "] of the common ini");
        }
        return value.trim();
    }

    private static String getOptionalSetting(String name) {
        IniConfiguration ini = ConfigurationManager.getIniConfiguration("securestore");
        IniSection section = ini == null ? null : ini.getSection(SECTION);
        return section == null ? null : section.getStringValue(name);
    }
}
