package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPConfiguration;

import java.util.List;

/**
 * Repository-specific hooks. The string constants below are the values behind
 * AttributeVerificationStatus.
 */
public interface LDAPCustomOperations {

	/** This is to be used for setting attribute status for successful verification */
	public final String _MATCHED_ = "MATCHED";

	/** This is to be used for setting attribute status for unsuccessful verification */
	public final String _NOTMATCHED_ = "NOTMATCHED";

	/** This is to be used for setting attribute status when verification is needed */
	public final String _NOTVERIFIED_ = "NOTVERIFIED";

	/** This is to be used for setting attribute status when search results in a miss in LDAP */
	public final String _NOTFOUND_ = "NOTFOUND";

	/** This is to be used for setting attribute status when search results in hit in LDAP */
	public final String _FOUND_ = "FOUND";

	/** Verification status of an attribute */
	public enum AttributeVerificationStatus{
		/**
		 * Each constant carries one of the interface strings; toString reports that string rather
		 * than the enum name.
		 */
		MATCHED(_MATCHED_),
		NOTMATCHED(_NOTMATCHED_),
		NOTVERIFIED(_NOTVERIFIED_),
		NOTFOUND(_NOTFOUND_),
		FOUND(_FOUND_);

		final String validationString;
		AttributeVerificationStatus(String status)
		{
			validationString = status;
		}
		/**
		 * Callers comparing toString output with _MATCHED_ and the like rely on this.
		 */
		public String toString()
		{
			return validationString;
		}
	}
	
	/**
	 * Initializes the custom operations for the given repository.
	 * 
	 * @param repositoryName Name of the repository on which operations will be performed.
	 * @param config LDAP configuration of the repository
	 * @throws LDAPException If the initialization fails.
	 */
	public void initialize(String repositoryName, LDAPConfiguration config) throws LDAPException;
	
	
	/**
	 * This API is responsible for  filtering the Attributes of interest in the LDAP repository referred to by  argument.
	 * LDAPRepositoryManager would get a list of Attributes  in the LDAP repository. The implementation should  filter out all 
	 * the attributes   that are not valid and should return only the Attributes that are of interest for validation and
	 * authentication purpose.
	 * 
	 * 
	 */
	public List<String> filterRepositoryAttributes(List<String> attributes) throws LDAPException;
}
