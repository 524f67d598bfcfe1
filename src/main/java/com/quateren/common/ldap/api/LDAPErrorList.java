/*
 * Collects the NoticeCode constants that LDAP code raises through LDAPException. Each one pairs a
 * number, a message text, a category and the shared resource bundle name. The 50030 to 50038 group
 * covers search, context and account failures, all in the EXTERNAL category. The 31xxx codes are
 * mostly TRANSACTION, with one CONFIGURATION and one EXTERNAL entry. Messages with a {0} slot are
 * meant to be raised through the LDAPException constructors that take messageVars.
 */
package com.quateren.common.ldap.api;

import com.quateren.common.api.NoticeCode;

/**
 * Interface listing the Error codes constants used from LDAP.
 */
public interface LDAPErrorList {

	/**
	 * Base resource for the LDAP interface. 
	 */
	public final static String LDAP_RESOURCEBUNDLE = "quateren-common-message";

	/**
	 * The 50030 to 50038 group is numbered consecutively and every member is EXTERNAL.
	 */
	public static final NoticeCode SEARCH_LIMIT_ERR = new NoticeCode(50030, "Search size limit is exceeded", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);
	
	public static final NoticeCode SEARCH_CTX_MISSING_ERR	= new NoticeCode(50031, "Search cannot be performed on the Base", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);
	
	public static final NoticeCode SEARCH_RETURNED_MORE_ERR	= new NoticeCode(50032, "Search is not expected to return more than set limit values", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode SEARCH_CRITERIA_ERR	= new NoticeCode(50033, "Search Criteria is not valid", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode DATA_ACCESS_ERR	= new NoticeCode(50034, "Unable to get supporting Data Access class", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);
	
	public static final NoticeCode LDAP_NODE_NOT_CONFIGURED_ERR	= new NoticeCode(50035, "LDAP node has to be created before referencing", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode LDAP_REPO_NOT_CONFIGURED_ERR	= new NoticeCode(50036, "LDAP Repository has to be initialized", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode CONTEXT_ERR	= new NoticeCode(50037, "Context is not bound 'or' cannot be created", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode LDAP_ACCOUNT_LOCKED	= new NoticeCode(50038, "LDAP Account is currently locked", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	/**
	 * Part of the 31xxx series but EXTERNAL. {0} takes the schema name, so messageVars {"person"}
	 * gives "Schema person does not exist in LDAP".
	 */
	public static final NoticeCode SCHEMA_MISSING_ERR	= new NoticeCode(31144, "Schema {0} does not exist in LDAP", NoticeCode.Category.EXTERNAL, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode SEARCH_ATTRS_INVALID	= new NoticeCode(31118, "Search Field, {0}, not permitted", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	/**
	 * The only CONFIGURATION code here; {0} takes the name of the missing parameter.
	 */
	public static final NoticeCode CONFIG_PARAM_MISSING_ERROR = new NoticeCode(31006, "Config parameter not found {0}", NoticeCode.Category.CONFIGURATION, LDAP_RESOURCEBUNDLE);

	/**
	 * With messageVars {"user1"} the text reads "User, user1, not found".
	 */
	public static final NoticeCode USER_NOT_FOUND 			= new NoticeCode(31125, "User, {0}, not found", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	/**
	 * Shares number 31125 with USER_NOT_FOUND. Only the message text, which takes a filter string
	 * instead of a user name, tells them apart.
	 */
	public static final NoticeCode USER_NOT_RETRIEVED 		= new NoticeCode(31125, "User with filterstring {0} not found", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode USER_NOT_UNIQUE			= new NoticeCode(31126, "User, {0}, not unique. More than one user found.", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode INSUFFICIENT_PARAM_ERROR	= new NoticeCode(31130, "Atleast One Input Parameter is Expected.", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);
	
	public static final NoticeCode INVALID_REPOSITORY_OPERATION = new NoticeCode(31104, "Operation,{0}, not permitted for repository", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode USERIDENTIFIER_MISSING_ERROR = new NoticeCode(31119, "UserIdentifier,{0}, is Mandatory", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode INVALID_AUTH_TOKEN = new NoticeCode(31131, "Invalid authentication token", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode INVALID_AUTH_REQUEST = new NoticeCode(31132, "Invalid authentication request", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	/**
	 * {0} takes the name of the method that was called.
	 */
	public static final NoticeCode OPERATION_NOT_ALLOWED = new NoticeCode(31133, "Method,{0}, should never be called.", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	public static final NoticeCode REPO_CONNECT_ERROR	= new NoticeCode(31117, "Unable to connect to repository, {0}", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);

	/**
	 * Has no placeholder, unlike most 31xxx codes, so the organization is not named in the text.
	 */
	public static final NoticeCode INVALID_ORG_INPUT = new NoticeCode(31143,"Organization does not exist in LDAP", NoticeCode.Category.TRANSACTION, LDAP_RESOURCEBUNDLE);


}
