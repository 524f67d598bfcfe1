/*
 * A mutable holder for one LDAP repository's settings. sslType starts as NONE and every other
 * field starts as null. clone makes a shallow copy through Object.clone, so the rootCert and
 * keyStore arrays are shared between the copy and the original. toString prints the settings
 * without loginPassword, keyStorePassword, rootCert or keyStore.
 */
package com.quateren.common.ldap.model;

/*
 * Connection and schema settings of one LDAP repository. The URL carries the base DN,
 * e.g. ldap://host:389/dc=example,dc=com; sslType is NONE, 1WAY or 2WAY.
 */
public class LDAPConfiguration implements Cloneable {

	private String url;
	/**
	 * baseDN is kept apart from url, and nothing in this class derives one from the other, so
	 * callers set both.
	 */
	private String baseDN;
	private String loginName;
	private String loginPassword;
	/**
	 * Defaults to NONE, so a configuration that never calls setSslType reads as NONE rather than
	 * null.
	 */
	private String sslType = "NONE";
	/**
	 * rootCert and keyStore are raw bytes, and their getters and setters hand over the same array,
	 * not a copy.
	 */
	private byte[] rootCert;
	private byte[] keyStore;
	private String keyStorePassword;
	private String key;
	private String schemaName;
	private String redirectAttribute;
	private String redirectSchema;
	private String custObjExceptionList;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getBaseDN() {
		return baseDN;
	}
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getLoginPassword() {
		return loginPassword;
	}
	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}
	public String getSslType() {
		return sslType;
	}
	public void setSslType(String sslType) {
		this.sslType = sslType;
	}
	public byte[] getRootCert() {
		return rootCert;
	}
	public void setRootCert(byte[] rootCert) {
		this.rootCert = rootCert;
	}
	public byte[] getKeyStore() {
		return keyStore;
	}
	public void setKeyStore(byte[] keyStore) {
		this.keyStore = keyStore;
	}
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	public String getRedirectAttribute() {
		return redirectAttribute;
	}
	public void setRedirectAttribute(String redirectAttribute) {
		this.redirectAttribute = redirectAttribute;
	}
	public String getRedirectSchema() {
		return redirectSchema;
	}
	public void setRedirectSchema(String redirectSchema) {
		this.redirectSchema = redirectSchema;
	}
	public String getCustObjExceptionList() {
		return custObjExceptionList;
	}
	public void setCustObjExceptionList(String custObjExceptionList) {
		this.custObjExceptionList = custObjExceptionList;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies field references, so a change to the contents of a byte array
			// shows in both objects, while a setter call on one does not affect the other.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not reached; it only turns the
			// checked exception into an unchecked one.
			throw new AssertionError(e);
		}
	}

	/**
	 * Leaves out the passwords and the certificate bytes.
	 */
	@Override
	public String toString() {
		// The passwords and the certificate and key store bytes are left out, so this text can be
		// logged.
		return "[url=" + url + ", baseDN=" + baseDN + ", loginName=" + loginName + ", sslType=" + sslType
			+ ", key=" + key + ", schemaName=" + schemaName + ", redirectAttribute=" + redirectAttribute
			+ ", redirectSchema=" + redirectSchema + ", custObjExceptionList=" + custObjExceptionList + "]";
	}
}
