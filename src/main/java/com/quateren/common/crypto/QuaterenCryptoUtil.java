package com.quateren.common.crypto;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.key.KeyConstants;
import com.quateren.common.key.api.KeyMgmt;
import com.quateren.common.key.impl.KeyInfo;
import com.quateren.crypto.Base64;
import com.quateren.crypto.api.AccessKey;
import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.CryptoDevice;
import com.quateren.crypto.impl.SecureStoreUtil;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use this class for all QUATEREN Crypto functionalities.
 * 
 */
public final class QuaterenCryptoUtil {
	private static Logger logger = LogManager.getLogger(QuaterenCryptoUtil.class);
	private static QuaterenCryptoUtil instance = null;
	/**
	 * Every plaintext string/byte conversion here uses this charset. Changing it makes data
	 * encrypted earlier decode to different text.
	 */
	public static final String ENCRYPTION_ENCODING_TYPE = "UTF-8";

	private QuaterenCryptoUtil() throws QuaterenCryptoException {
	}

	/**
	 * Lazily created singleton. It is synchronized so that concurrent first callers share one
	 * instance; the instance holds no state of its own.
	 */
	public synchronized static QuaterenCryptoUtil getInstance()
			throws QuaterenCryptoException {
		if (instance == null) {
			instance = new QuaterenCryptoUtil();
		}
		return instance;
	}

	/**
	 * Returns the global KeyInfo object
	 * 
	 * @return Global KeyInfo
	 * @throws QuaterenCryptoException
	 */
	public KeyInfo getGlobalKey() throws QuaterenCryptoException {
		KeyInfo globalKey = null;
		try {
			// A missing master key label fails here as MASTER_KEY_NOT_FOUND before the key manager
			// is asked. The value returned is always the key manager's result.
			String masterKeyLabel = SecureStoreUtil.getMasterKeyLabel();
			globalKey = new KeyInfo(OrgConfigManager.GLOBAL_ORG_NAME,
					masterKeyLabel, getDefaultStorage());
		} catch (CryptoUtilException e) {
			logger.error("Error while retrieving Master key label.", e);
			throw new QuaterenCryptoException(
					CommonErrorCode.MASTER_KEY_NOT_FOUND);
		}

		try {
			globalKey = KeyMgmt.getInstance().getKeyManager()
					.getGlobalKey();
		} catch (QuaterenCommonException e) {
			logger.error("Error while retrieving global key label, ", e);
			// Keeps the key manager's notice code, but the original exception is only logged, not
			// nested.
			throw new QuaterenCryptoException(e.getNoticeCode());
		}
		return globalKey;
	}

	/**
	 * Returns the default DB Crypto storage type
	 * 
	 * @return storage name
	 * @throws QuaterenCryptoException
	 */
	public String getDefaultStorage() throws QuaterenCryptoException {
		try {
			CryptoDevice cryptoDevice = CryptoDevice.getInstance();
			return cryptoDevice.getDefaultStorageType().toString();
		} catch (CryptoUtilException e) {
			logger.error("Error while retrieving default storage type.", e);
			throw new QuaterenCryptoException(CommonErrorCode.INTERNAL_ERROR);
		}
	}

	/**
	 * Validates the specified key label and storage .
	 * 
	 * @param plainKeyLabel
	 * @param storage
	 * @throws QuaterenCryptoException, CryptoUtilException
	 */
	public void validateKeyLabel(String plainKeyLabel, String storage)
			throws QuaterenCryptoException, CryptoUtilException {

		Key cryptoKey;
		if (StringUtils.isBlank(plainKeyLabel)) {
			throw new QuaterenCryptoException(
					CommonErrorCode.MISSING_INPUT_PARAM,
					new String[] { "keylabel" });
		}

		if (StringUtils.isBlank(storage)) {
			throw new QuaterenCryptoException(
					CommonErrorCode.MISSING_INPUT_PARAM,
					new String[] { "storage" });
		}
		// Upper-cased before it is matched against the storage names and passed to
		// getCryptoDevice.
		storage = storage.toUpperCase();

		if (!storage.equals(KeyConstants.storage.HARDWARE.toString())
				&& !storage.equals(KeyConstants.storage.SOFTWARE.toString())) {
			throw new QuaterenCryptoException(
					CommonErrorCode.INVALID_DEVICE_STORAGE);
		}
		CryptoDevice cryptoDevice = CryptoDevice.getInstance();
		// An unconfigured hardware device is rejected here, before any crypto device is looked up.
		if (storage.equals(KeyConstants.storage.HARDWARE.toString())
				&& !cryptoDevice.isHardwareDeviceConfigured()) {
			throw new QuaterenCryptoException(
					CommonErrorCode.NO_HARDWARE_DEVICE_CONFIGURED);
		}
		
		CryptoAPI crypter = cryptoDevice.getCryptoDevice(storage);
		cryptoKey = crypter.getKey(plainKeyLabel);
		// A null key is reported as KEY_NOT_FOUND by validateKeyAlgorithm.
		validateKeyAlgorithm(cryptoKey);

	}

	/**
	 * Validates the key algorithm of the specified key.
	 * 
	 * @param cryptoKey
	 * @throws QuaterenCryptoException
	 */
	private void validateKeyAlgorithm(Key cryptoKey)
			throws QuaterenCryptoException {

		if (cryptoKey == null) {
			logger.error("Key not found");
			throw new QuaterenCryptoException(CommonErrorCode.KEY_NOT_FOUND);
		}

		CommonConfigManager configMgr = null;
		List<String> tripleDESAliases = null;

		try {
			configMgr = CommonConfigMgmt.getInstance()
					.getCommonConfigManager();
			tripleDESAliases = configMgr.getTripleDESAliases();
		} catch (QuaterenCommonException e) {
			// The config failure is not nested in the thrown exception, so only the log line
			// records that it happened.
			logger.error("Exception while retrieving common configuration");
			throw new QuaterenCryptoException(
					CommonErrorCode.GET_COMMON_CONFIG_ERROR);
		}

		String keyAlgorithm = StringUtils.trimToEmpty(cryptoKey.getAlgorithm());
		boolean isAlgorithmValid = false;

		Iterator<String> tripleDESAliasesItr = tripleDESAliases.iterator();
		while (tripleDESAliasesItr.hasNext()) {
			String algorithm = tripleDESAliasesItr.next();
			if (algorithm.equalsIgnoreCase(keyAlgorithm)) {
				isAlgorithmValid = true;
				break;
			}
		}
		if (!isAlgorithmValid) {
			String[] msgVars = new String[1];
			msgVars[0] = keyAlgorithm;
			logger.error(
					"Specified key is using an algorithm, {} that is not supported",
					keyAlgorithm);
			throw new QuaterenCryptoException(
					CommonErrorCode.UNSUPPORTED_KEY_ALGORITHM_USED, msgVars);
		}
	}

	/**
	 * Uses the DB-util software crypter and AccessKey's secret key, not the configured device
	 * storage. The output is Base64 text that decryptGlobalKeyLabel reverses.
	 */
	public String encryptGlobalKeyLabel(String plainGlobalKeyLabel)
			throws QuaterenCryptoException {
		try {
			byte[] globalKeyPlainData = plainGlobalKeyLabel
					.getBytes(ENCRYPTION_ENCODING_TYPE);
			CryptoAPI crypter = CryptoFactory.getDBUtilSoftwareCrypter();
			byte[] cipherData = crypter.encrypt(AccessKey.getSecretKey(),
					globalKeyPlainData);
			return Base64.encode(cipherData);
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while encrypting global key label, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		} catch (CryptoUtilException e) {
			logger.error("Error while encrypting global key label, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		}

	}

	public String decryptGlobalKeyLabel(
			String encBase64EncodedGlobalKeyLabel) throws QuaterenCryptoException {
		try {
			byte[] encGlobalKeyLabelBytes = Base64
					.decode(encBase64EncodedGlobalKeyLabel);
			CryptoAPI crypter = CryptoFactory.getDBUtilSoftwareCrypter();
			byte[] plainGlobalKeyLabelBytes = crypter.decrypt(
					AccessKey.getSecretKey(), encGlobalKeyLabelBytes);
			return new String(plainGlobalKeyLabelBytes,
					ENCRYPTION_ENCODING_TYPE);
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while decrypting global key label, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		} catch (CryptoUtilException e) {
			logger.error("Error while decrypting global key label, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to encrypt a byte array.
	 * 
	 * @param key
	 *            KeyInfo Object
	 * @param plainTextBytes
	 *            -- Plain text data to be encrypted
	 * @return Returns the encrypted data as array of bytes.
	 * @throws QuaterenCryptoException
	 *             object containing error information
	 */
	public byte[] encryptUsingPlainKeyLabel(KeyInfo key, byte[] plainTextBytes)
			throws QuaterenCryptoException {
		CryptoDevice cryptoDevice;
		try {
			cryptoDevice = CryptoDevice.getInstance();
			// Storage is upper-cased to match device names, as in validateKeyLabel.
			CryptoAPI crypter = cryptoDevice.getCryptoDevice(key.getStorage()
					.toUpperCase());
			return crypter.encrypt(key.getKeyLabelValue(),
					plainTextBytes);
		} catch (CryptoUtilException e) {
			// This crypto error code becomes INVALID_KEYLABEL_KEY_NOT_FOUND, with the label as the
			// message variable. Every other crypto failure becomes ENCRYPTION_ERROR.
			if ("0426011507".equals(e.getErrorCode())) {
				String[] vars = new String[] { key.getKeyLabelValue() };
				logger.error(
						CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND, e);
				throw new QuaterenCryptoException(
						CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND,
						vars, e);
			}
			logger.error("Error while encrypting data", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to decrypt a byte array.
	 * 
	 * @param key
	 *            KeyInfo Object
	 * @param cipherTextBytes
	 *            -- array of encrypted data in binary format
	 * @return plain text data in byte format
	 */
	public byte[] decryptUsingPlainKeyLabel(KeyInfo key, byte[] cipherTextBytes)
			throws QuaterenCryptoException {
		CryptoDevice cryptoDevice;
		try {
			cryptoDevice = CryptoDevice.getInstance();
			CryptoAPI crypter = cryptoDevice.getCryptoDevice(key.getStorage().toUpperCase());
			return crypter.decrypt(key.getKeyLabelValue(),
					cipherTextBytes);
		} catch (CryptoUtilException e) {
			// Same error mapping as encryptUsingPlainKeyLabel, with DECRYPTION_ERROR for the rest.
			if ("0426011507".equals(e.getErrorCode())) {
				String[] vars = new String[] { key.getKeyLabelValue() };
				logger.error(
						CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND, e);
				throw new QuaterenCryptoException(
						CommonErrorCode.INVALID_KEYLABEL_KEY_NOT_FOUND,
						vars, e);
			}
			logger.error("Error while decrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to BASE64 encrypt data using global key.
	 * 
	 * @param plainText
	 *            -- Plain text data to be encrypted
	 * @return BASE64 encoded cipher data.
	 * @throws QuaterenCryptoException
	 *             object containing error information
	 */
	public String encryptB64UsingGlobalKey(String plainText)
			throws QuaterenCryptoException {
		try {
			byte[] plainTextBytes = plainText.getBytes(ENCRYPTION_ENCODING_TYPE);
			// The global key is fetched again on every call.
			KeyInfo globalKey = KeyMgmt.getInstance().getKeyManager()
					.getGlobalKey();
			byte[] cipherBytes = encryptUsingPlainKeyLabel(globalKey,
					plainTextBytes);
			return Base64.encode(cipherBytes);
		} catch (QuaterenCryptoException e) {
			// Must come before the QuaterenCommonException clause, its superclass; Java rejects the
			// reverse order. Notice codes such as INVALID_KEYLABEL_KEY_NOT_FOUND pass through
			// unchanged instead of becoming ENCRYPTION_ERROR.
			logger.error("Error while encrypting data, ", e);
			throw e;
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while encrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		} catch (QuaterenCommonException e) {
			logger.error("Error while encrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to BASE64 encrypt data using the master key.
	 * 
	 * @param plainText
	 *            -- Plain text data to be encrypted
	 * @return BASE64 encoded cipher data.
	 * @throws QuaterenCryptoException
	 *             object containing error information
	 */
	public String encryptB64UsingMasterKey(String plainText)
			throws QuaterenCryptoException {
		CryptoDevice cryptoDevice;
		try {
			byte[] plainTextBytes = plainText.getBytes(ENCRYPTION_ENCODING_TYPE);
			cryptoDevice = CryptoDevice.getInstance();
			// The master key path always uses the default storage device, never the storage of a
			// KeyInfo.
			CryptoAPI crypter = cryptoDevice.getCryptoDevice(this
					.getDefaultStorage());
			byte[] b64EncodedCipherBytes = crypter
					.encryptToB64BytesUsingMasterKey(plainTextBytes);
			// Converted with the platform default charset, unlike the UTF-8 used for the
			// plaintext.
			return new String(b64EncodedCipherBytes);
		} catch (CryptoUtilException e) {
			logger.error("Error while encrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while encrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.ENCRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to decrypt data using global key.
	 * 
	 * @param b64CipherText
	 *            -- BASE64 encode text data to be decrypted
	 * @return The plain text data in String format
	 * @throws QuaterenCryptoException
	 */
	public String decryptB64UsingGlobalKey(String b64CipherText)
			throws QuaterenCryptoException {
		KeyInfo globalKey;
		try {
			globalKey = KeyMgmt.getInstance().getKeyManager().getGlobalKey();
			// Callers that already hold the global key can use the two-argument overload and skip
			// this lookup.
			return decryptB64UsingGlobalKey(b64CipherText, globalKey);
		} catch (QuaterenCommonException e) {
			logger.error("Error while decrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to decrypt data using the given global key.
	 * 
	 * @param b64CipherText
	 *            -- BASE64 encode text data to be decrypted
	 * @param globalKey
	 *            -- key used for the decryption
	 * @return The plain text data in String format
	 * @throws QuaterenCryptoException
	 */
	public String decryptB64UsingGlobalKey(String b64CipherText,
			KeyInfo globalKey) throws QuaterenCryptoException {
		try {

			byte[] cipherTextBytes = Base64.decode(b64CipherText);
			byte[] plainBytes = decryptUsingPlainKeyLabel(globalKey,
					cipherTextBytes);
			return new String(plainBytes, ENCRYPTION_ENCODING_TYPE);
		} catch (QuaterenCryptoException e) {
			logger.error("Error while decrypting data, ", e);
			throw e;
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while decrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		}
	}

	/**
	 * Use this method to decrypt data using the master key.
	 * 
	 * @param b64CipherText
	 *            -- BASE64 encode text data to be decrypted
	 * @return The plain text data in String format
	 * @throws QuaterenCryptoException
	 *             object containing error information
	 */
	public String decryptB64UsingMasterKey(String b64CipherText)
			throws QuaterenCryptoException {
		CryptoDevice cryptoDevice;
		try {
			cryptoDevice = CryptoDevice.getInstance();
			CryptoAPI crypter = cryptoDevice.getCryptoDevice(this
					.getDefaultStorage());
			byte[] plainBytes = crypter
					.decryptToBytesUsingMasterKeyb64(b64CipherText);
			return new String(plainBytes, ENCRYPTION_ENCODING_TYPE);
		} catch (CryptoUtilException e) {
			logger.error("Error while decrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			logger.error("Error while decrypting data, ", e);
			throw new QuaterenCryptoException(CommonErrorCode.DECRYPTION_ERROR, e);
		}
	}

	/**
	 * Masks data according to four optional settings. Each missing or blank setting keeps its
	 * default: lengths 4 and 4, character 'X', type 1. Only the first character of the mask
	 * setting is used. A non-numeric length or type propagates as NumberFormatException. If the
	 * config manager fails partway, settings already read are kept and the rest stay at their
	 * defaults. Null or blank data returns null.
	 */
	public String maskData(String data) {
		// default values
		int startLength = 4;
		int endLength = 4;
		int maskType = 1;
		char maskCharacter = 'X';
		CommonConfig config = null;
		String paramValue = null;

		try {
			CommonConfigManager configManager = CommonConfigMgmt.getInstance().getCommonConfigManager();
			config = configManager.getConfiguration("CMN.StartDataLength");
			if (config != null) {
				paramValue = config.getParamValue();
				if (paramValue != null && paramValue.trim().length() > 0)
					startLength = Integer.parseInt(paramValue);
			}
			config = configManager.getConfiguration("CMN.EndDataLength");
			if (config != null) {
				paramValue = config.getParamValue();
				if (paramValue != null && paramValue.trim().length() > 0)
					endLength = Integer.parseInt(paramValue);
			}
			config = configManager.getConfiguration("CMN.DataMaskCharacter");
			if (config != null) {
				paramValue = config.getParamValue();
				if (paramValue != null && paramValue.trim().length() > 0)
					maskCharacter = paramValue.charAt(0);
			}
			config = configManager.getConfiguration("CMN.DataMaskType");
			if (config != null) {
				paramValue = config.getParamValue();
				if (paramValue != null && paramValue.trim().length() > 0)
					maskType = Integer.parseInt(paramValue);
			}
		} catch (QuaterenCommonException e) {
			logger.debug("Could not find Data masking configuration. Using default configuration.");
		}
		// mask type 0 keeps the middle part and masks the start and end
		boolean isMask = false;
		// Type 0 masks the start and end and keeps the middle; any other value masks the middle.
		// With the defaults, "1234567890" becomes "1234XX7890", or "XXXX56XXXX" with type 0.
		if (0 == maskType) {
			isMask = true;
		}
		DataMasker masker = new DataMasker(data,startLength,endLength,maskCharacter,isMask);
		return masker.getTransformedData();
	}
}
