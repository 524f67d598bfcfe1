/*
 * Defines the NoticeCode constants that the common modules put into QuaterenCommonException, each
 * built once at class load from a number, a fallback text, a Category and the one shared bundle
 * name. When a message is needed, NoticeCode.getDescription turns the number into a decimal string
 * key, reads that key from the bundle for the requested locale, and uses the text given here if
 * the bundle or the key is missing. The codes are not listed in numeric order, and besides the
 * 55000 to 55100 run there are three in the 31100s. MISSING_RESOURCE_BUNDLE is handled apart from
 * all the others.
 */
package com.quateren.common.api;

/**
 * Error codes shared by the common modules. Each description is looked up in the
 * quateren-common-message bundle with the code as key. The string given here is the fallback.
 */
public class CommonErrorCode extends NoticeCode
{
	/**
	 * Protected, so codes come only from this class, a subclass or this package; every argument is
	 * handed unchanged to NoticeCode.
	 */
	protected CommonErrorCode(int code, String defaultDescription, Category category, String resourcename)
	{
		super(code, defaultDescription, category, resourcename);
	}

	/**
	 * Every code below shares this bundle, so for locale fr_FR all of them are read from
	 * quateren-common-message_fr_FR.properties under QUATEREN_HOME/conf/resourcebundles.
	 */
	private static final String COMMON_RESOURCEBUNDLE_NAME = "quateren-common-message";

	/**
	 * This is a plain String, not a NoticeCode, so it cannot be passed to QuaterenCommonException.
	 */
	public static final String DATABASE_ERROR   = "70000";

	/**
	 * {0} is filled from the message variables given to QuaterenCommonException. Codes without a
	 * placeholder ignore those variables.
	 */
	public static final NoticeCode INVALID_INPUT_PARAM	= new CommonErrorCode(55000, "Invalid input parameter, {0}", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);	
	public static final NoticeCode MISSING_INPUT_PARAM	= new CommonErrorCode(55001, "Missing input parameter, {0}", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);	
	public static final NoticeCode INSUFFICIENT_INPUT_PARAM	= new CommonErrorCode(55002, "Insufficient input parameters", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																		
	/**
	 * NoticeCode.getDescription checks for this code before touching any bundle and returns a
	 * fixed string, so building this exception after a failed bundle load never tries to load the
	 * bundle again.
	 */
	public static final NoticeCode MISSING_RESOURCE_BUNDLE	= new CommonErrorCode(55003, "Resource bundles not found.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);
	public static final NoticeCode HASHING_ERROR		= new CommonErrorCode(55009, "Error while hashing the data", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																  
	public static final NoticeCode ENCRYPTION_ERROR		= new CommonErrorCode(55010, "Error while encrypting the data", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	public static final NoticeCode DECRYPTION_ERROR		= new CommonErrorCode(55011, "Error while decrypting the data", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	public static final NoticeCode INTERNAL_ERROR		= new CommonErrorCode(55012, "Internal error occured.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);
	
	/**
	 * One of the codes with Category.DATABASE; most others here use TRANSACTION.
	 */
	public static final NoticeCode DATASTORE_ERROR	= new CommonErrorCode(55004, "Database Error", Category.DATABASE, COMMON_RESOURCEBUNDLE_NAME);
	/**
	 * With msgvars {"abc"} and no bundle entry for 55005, the message becomes "Unknown Cache
	 * Module with prefix, abc".
	 */
	public static final NoticeCode UNKNOWN_CACHE_MODULE  = new CommonErrorCode(55005, "Unknown Cache Module with prefix, {0}", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);	
	
	/**
	 * The bundle key is "55100", which lies apart from the 55000 to 55017 run.
	 */
	public static final NoticeCode GET_CONFIG_ERROR  = new CommonErrorCode(55100, "Error while retrieving organization configuration data.", Category.DATABASE, COMMON_RESOURCEBUNDLE_NAME);
																	   																			
	// Common config errors.																	   																			
	public static final NoticeCode GET_COMMON_CONFIG_ERROR  = new CommonErrorCode(55006, "Error while retrieving common configuration data.", Category.DATABASE, COMMON_RESOURCEBUNDLE_NAME);	
	/**
	 * The retrieve and update config failures use neighbouring keys 55006 and 55007.
	 */
	public static final NoticeCode UPDATE_COMMON_CONFIG_ERROR  = new CommonErrorCode(55007, "Error while updating common configuration data.", Category.DATABASE, COMMON_RESOURCEBUNDLE_NAME);	
	
	
	// Key related errors.
	public static final NoticeCode GLOBAL_KEY_NOT_FOUND  = new CommonErrorCode(55013, "Global key label not found", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	/**
	 * Codes 55013 to 55016 cover key lookups; only 55015 takes a message variable.
	 */
	public static final NoticeCode MASTER_KEY_NOT_FOUND  = new CommonErrorCode(55014, "Master key label not found", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	public static final NoticeCode UNSUPPORTED_KEY_ALGORITHM_USED  = new CommonErrorCode(55015, "Specified key is using an algorithm, {0}, that is not supported.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	public static final NoticeCode KEY_NOT_FOUND  = new CommonErrorCode(55016, "Key not found", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	public static final NoticeCode UNKNOWN_DATABASE_SPECIFIED  = new CommonErrorCode(55017, "Unknown database, {0}, specified.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);																   
	/**
	 * Its bundle key is "31142", not a 55000-range key, so a bundle file needs this entry for it
	 * to be localized.
	 */
	public static final NoticeCode INVALID_KEYLABEL_KEY_NOT_FOUND  = new CommonErrorCode(31142, "Unable to retrieve key from label, {0}. Invalid key label or Unable to connect to HSM.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);
	public static final NoticeCode NO_HARDWARE_DEVICE_CONFIGURED  = new CommonErrorCode(31146, "No hardware device configured.", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);
	public static final NoticeCode INVALID_DEVICE_STORAGE  = new CommonErrorCode(31147, "Invalid device storage type. Only SOFTWARE or HARDWARE supported", Category.TRANSACTION, COMMON_RESOURCEBUNDLE_NAME);
}
