package com.quateren.common.crypto;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.crypto.api.PasswordHash;
import com.quateren.crypto.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to store passwords using PBKDF2 algorithm.
 */
public class PBEHMACSHA1Hash implements PasswordHash {

    // default logger
    private static Logger logger = LogManager.getLogger(PBEHMACSHA1Hash.class);

    private static final String PBKDF2_ALGORITHM = "PBEWITHHMACSHA1";

    private static final String COLON_DELIMITER = ":";

    // parameters
    public static final int HASH_BYTES = 20;
    public static final int SALT_BYTES = 20;

    public static final int SALT_INDEX = 0;
    public static final int HASH_INDEX = 1;
    public static final int PBKDF2_ITERATIONS = 1000;

    private static PBEHMACSHA1Hash instance = null;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private String providerName = DEFAULT_PROVIDER;

    private PBEHMACSHA1Hash(String providerName ) {
        if (providerName != null && providerName.trim().length() > 0) {
            this.providerName = providerName;
        }
    }

    // get an instance of this implementation; the provider of the first call is kept

    public static synchronized PasswordHash getInstance( String providerName ) {
        if (instance == null) {
            instance = new PBEHMACSHA1Hash(providerName);
        }

        return instance;
    }

    /**
     * Returns a salted PBKDF2 hash of the password.
     *
     * @param password
     *            The password to hash.
     * @return A hash of the password.
     */
    public String generateHash(String password) throws QuaterenCryptoException {

        if (password == null || password.trim().length() <= 0) {
            throw new QuaterenCryptoException(CommonErrorCode.MISSING_INPUT_PARAM, new String[] { "password" });
        }

        char[] passwordChars = password.toCharArray();

        // generate salt

        SecureRandom random = new SecureRandom();
        byte[] saltBytes = new byte[SALT_BYTES];
        random.nextBytes(saltBytes);

        byte[] hashBytes = null;
        try {
            hashBytes = pbeHmacSha1Pkcs12(passwordChars, saltBytes, PBKDF2_ITERATIONS, HASH_BYTES);
        } catch (NoSuchAlgorithmException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()),
                    "PBEWITHHMACSHA1 algorithm is not supported by the bouncy castle provider.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        } catch (NoSuchProviderException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()), "Bouncy castle provider could not be loaded.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        } catch (InvalidKeySpecException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()),
                    "Invalid key specification detected by the bouncy castle provider for PBEWITHHMACSHA1 algorithm.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        }

        StringBuilder sb = new StringBuilder();

        String saltB64 = Base64.encode(saltBytes);
        String b64hash = Base64.encode(hashBytes);

        sb.append(saltB64);
        sb.append(COLON_DELIMITER);
        sb.append(b64hash);

        return sb.toString();
    }

    /**
     * Validates a password using a hash.
     *
     * @param plainPassword
     *            The password to check.
     * @param hashValue
     *            The hash of the valid password.
     * @return true if the password is correct, false if not.
     */
    public boolean verifyPassword(String plainPassword, String hashValue) throws QuaterenCryptoException {

        char[] passwordChars = null;
        byte[] salt = null;
        byte[] hash = null;
        byte[] inputHash = null;

        if (plainPassword == null || plainPassword.trim().length() <= 0) {
            throw new QuaterenCryptoException(CommonErrorCode.MISSING_INPUT_PARAM, new String[] { "password" });
        }

        passwordChars = plainPassword.toCharArray();

        String[] params = hashValue.split(COLON_DELIMITER);
        salt = Base64.decode(params[SALT_INDEX]);
        hash = Base64.decode(params[HASH_INDEX]);

        // Compute the hash of the provided password, using the same salt,
        // iteration count, and hash length
        try {
            inputHash = pbeHmacSha1Pkcs12(passwordChars, salt, PBKDF2_ITERATIONS, hash.length);
        } catch (NoSuchAlgorithmException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()),
                    "PBEWITHHMACSHA1 algorithm is not supported by the bouncy castle provider.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        } catch (NoSuchProviderException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()), "Bouncy castle provider could not be loaded.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        } catch (InvalidKeySpecException e) {
            logError(String.valueOf(CommonErrorCode.HASHING_ERROR.getCode()),
                    "Invalid key specification detected by the bouncy castle provider for PBEWITHHMACSHA1 algorithm.", e);
            throw new QuaterenCryptoException(CommonErrorCode.HASHING_ERROR, e);
        }

        // The password is correct if both hashes match.
        return Arrays.equals(hash, inputHash);
    }

    /**
     * Computes the PBKDF2 hash of a password.
     *
     * @param passwordChars
     *            the password to hash.
     * @param saltBytes
     *            the salt
     * @param iterationCount
     *            the iteration count desired
     * @param hashBytes
     *            the desired key length in bytes
     * @return the hash of the password
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private byte[] pbeHmacSha1Pkcs12(char[] passwordChars, byte[] saltBytes, int iterationCount, int hashBytes)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        PBEKeySpec keySpecification = new PBEKeySpec(passwordChars, saltBytes, iterationCount, (hashBytes * 8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM, providerName);

        return secretKeyFactory.generateSecret(keySpecification).getEncoded();
    }

    private void logError(String errorCode, String message, Throwable t) {
        logger.error("Error Code[" + errorCode + "], Error message[" + message + "]", t);
    }
}
