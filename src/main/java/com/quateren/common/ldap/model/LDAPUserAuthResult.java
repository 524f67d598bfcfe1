package com.quateren.common.ldap.model;

/*
 * LDAP user authentication result
 */
public class LDAPUserAuthResult {

	private String authToken;
	private LDAPAuthStatus result;

	public static enum LDAPAuthStatus {
        SUCCESS("success"),
        FAILURE("failure");
	        final String status;

	        LDAPAuthStatus(String status){
	            this.status=status;
	        }

	        public String getStatus(){
	            return this.status;
	        }

    }

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}
	/**
	 * @param authToken the authToken to set
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	/**
	 * @return the result
	 */
	public LDAPAuthStatus getResult() {
		return result;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(LDAPAuthStatus result) {
		this.result = result;
	}

	/**
	 * Prints the token value itself.
	 */
	public String toString() {
		return (this.authToken);
	}

	/**
	 * True only for SUCCESS; a null or FAILURE result gives false.
	 */
	public boolean isAuthenticated(){
		if(LDAPAuthStatus.SUCCESS.equals(this.result)){
			return true;
		}
		else{
			return false;
		}
	}
}
