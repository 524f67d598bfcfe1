/*
 * Mutable holder for one key record, read and written by KeyManagerImpl and its caches. Fields
 * start from KeyConstants values, so a new instance is an active, software-stored triple DES
 * data-encryption key of size 128 and version 1 until setters change it.
 */
package com.quateren.common.key.impl;

import com.quateren.common.key.KeyConstants;

public class KeyInfo implements Cloneable
{
	/**
	 * Default key size value.
	 */
	private static Integer DEFAULT_KEY_SIZE = new Integer(128);
	
	/**
	 * Initial default value for version number.
	 */
	private static int INITIAL_DEFAULT_VERSION = 1;

	private int seqId;
	private int version = INITIAL_DEFAULT_VERSION;
	/**
	 * Sequence id of the current global key when this key refers to it; it stays 0 unless set.
	 */
	private int parentId;
	/**
	 * Nullable: KeyManagerImpl sets it to null for keys that refer to the global key.
	 */
	private Integer keySize = DEFAULT_KEY_SIZE;
	private String orgName;
	
	private String usage = KeyConstants.usage.DATA_ENCRYPTION.toString(); //by default the key is for data encryption
	/**
	 * When it loads or refreshes keys, KeyManagerImpl decrypts the stored Base64 label and writes
	 * the plain label back into this same field.
	 */
	private String keyLabelValue;
	private String blobFormat;
	private String type = KeyConstants.KeyType.TRIPLE_DES.toString();
	private String storage = KeyConstants.storage.SOFTWARE.toString();
	/**
	 * KeyManagerImpl overwrites this with the upper-cased status given to updateKeyStatusForOrg,
	 * or with INACTIVE from updateKeyStatusForSeqId.
	 */
	private String state = KeyConstants.KeyState.ACTIVE.toString();
	private String extAttributes;
	private java.util.Date creationDate;
	private java.util.Date expiryDate;
	
	private byte [] keyBlob;
	
	public KeyInfo() {}
	
	/**
	 * Shallow clone: the copy shares keyBlob and the Date objects with this one, and the catch
	 * cannot run because the class implements Cloneable.
	 */
	public KeyInfo copy() {
		try {
			return (KeyInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			// nothing - Exception cannot occur.
			return null;
		}
	}

	/**
	 * Every field not set here keeps its default.
	 */
	public KeyInfo(String orgName,String keylabel,String storage){
		this.orgName = orgName;
		this.keyLabelValue = keylabel;
		this.storage = storage;
	}

	public String getBlobFormat() {
		return blobFormat;
	}

	public java.util.Date getCreationDate() {
		return creationDate;
	}

	public java.util.Date getExpiryDate() {
		return expiryDate;
	}

	public String getExtAttributes() {
		return extAttributes;
	}

	public byte[] getKeyBlob() {
		return keyBlob;
	}

	

	public String getKeyLabelValue() {
		return keyLabelValue;
	}

	public Integer getKeySize() {
		return keySize;
	}

	public String getOrgName() {
		return orgName;
	}

	public int getSeqId() {
		return seqId;
	}

	public String getState() {
		return state;
	}

	public String getStorage() {
		return storage;
	}

	public String getType() {
		return type;
	}

	public String getUsage() {
		return usage;
	}

	

	

	public int getVersion() {
		return version;
	}

	

	

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setBlobFormat(String blobFormat) {
		this.blobFormat = blobFormat;
	}

	public void setCreationDate(java.util.Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setExpiryDate(java.util.Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setExtAttributes(String extAttributes) {
		this.extAttributes = extAttributes;
	}

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public void setKeyBlob(byte[] keyBlob) {
		this.keyBlob = keyBlob;
	}

	

	public void setKeyLabelValue(String keyLabelValue) {
		this.keyLabelValue = keyLabelValue;
	}

	public void setKeySize(Integer keySize) {
		this.keySize = keySize;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * KeyManagerImpl's seqIdKeyMap files this object under this value.
	 */
	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public void setVersion(int version) {
		this.version = version;
	}

}
