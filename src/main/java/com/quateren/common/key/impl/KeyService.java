/*
 * Stores and updates encryption key records through iBatis mapped statements under the cmnKeyMgmt
 * namespace, reached through one lazily created instance. Callers get it with getInstance, which
 * builds the SqlMapClient and namespace prefix once. Every data method then prefixes its statement
 * name with that namespace and turns SQLException into a QuaterenCommonException with
 * DATASTORE_ERROR. Inserts first draw a sequence id from the database and stamp the creation time,
 * then encrypt the key label on a copy, and only that copy is written. Status updates work either
 * by sequence id or by organization name.
 */
package com.quateren.common.key.impl;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.DateUtil;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.crypto.QuaterenCryptoException;
import com.quateren.common.crypto.QuaterenCryptoUtil;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyService {

	/**
	 * Shared by all data methods; set once in the constructor.
	 */
	private SqlMapClient sqlMapClient;

	/**
	 * Prefix placed before each statement name, as in namespace + "listAllKeys"; it is looked up
	 * for the cmnKeyMgmt service prefix.
	 */
	private String namespace;
	private static 	KeyService instance = null;

	private static final String servicePrefix = "cmnKeyMgmt";
	/**
	 * Passed as seqName to the getKeySeqID statement.
	 */
	private static final String KEYSEQUENCEID_SEQ 			= "KEYSEQUENCEID_SEQ";

	private static Logger logger = LogManager.getLogger(KeyService.class);
	
	//private constructor to ensure that this is singleton
	private KeyService() throws QuaterenCommonException{
		try {
			sqlMapClient = CommonSqlMapClientBuilder.getInstance().getSqlMapClient();
			namespace = CommonSqlMapClientBuilder.getInstance().getiBatisNameSpace(servicePrefix);
		} catch (QuaterenException e) {
			logger.error(e.getMessage());
			// Since this is fatal error, throw exception
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
		}
		
	}
	
	//This needs to be synchronized, otherwise we could obtain more than one instance
	static synchronized KeyService getInstance() throws QuaterenCommonException {
		if (instance == null) {
			// If the constructor throws, instance stays null and the next call tries to build it
			// again.
			instance = new KeyService();
		}
		return instance;
	}
	
	/**
	 * Replaces the label in place. The global organization, matched ignoring case, uses the
	 * global-key-label encryption. Any other organization is encrypted with the global key, and a
	 * null label for such an organization is written back as null.
	 */
	private void encrypt(KeyInfo key) throws QuaterenCryptoException{
		String orgName = key.getOrgName();
		String keyLabel = key.getKeyLabelValue();
		String encB64KeyLabel = null;
		boolean isGlobalKey = OrgConfigManager.GLOBAL_ORG_NAME.equalsIgnoreCase(orgName);
		if (isGlobalKey){
			encB64KeyLabel = QuaterenCryptoUtil.getInstance().encryptGlobalKeyLabel(keyLabel);
		} else if (keyLabel != null){
			encB64KeyLabel = QuaterenCryptoUtil.getInstance().encryptB64UsingGlobalKey(keyLabel);
		}
		key.setKeyLabelValue(encB64KeyLabel);
	}
	
	List<KeyInfo> listAllKeys() throws QuaterenCommonException{
		try{
			return (List<KeyInfo>) sqlMapClient.queryForList(namespace + "listAllKeys");
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}

	List<KeyInfo> listKeysForOrgs(List<String> organizations) throws QuaterenCommonException{
		try{
			// The whole organizations list is the single parameter object; how it is expanded is
			// up to the mapped statement.
			return (List<KeyInfo>) sqlMapClient.queryForList(namespace + "listKeysForOrgs", organizations);
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}
	
	void insertKey(KeyInfo key) throws QuaterenCommonException{
		try{
			int seqId = getKeySeqID();
			key.setSeqId(seqId);
			key.setCreationDate(DateUtil.getCurrentTimeStamp());
			// Sequence id and timestamp are set before copy(), so both the caller's key and the
			// copy carry them; only the copy is encrypted and inserted.
			KeyInfo clone = key.copy();
			encrypt(clone);
			sqlMapClient.insert(namespace + "insertKey", clone);
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}

	int getKeySeqID() throws QuaterenCommonException {
		try {
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("seqName", KEYSEQUENCEID_SEQ);
			// The return value is ignored. The statement must store the new id in this same map
			// under seqId, which is read back below.
			sqlMapClient.queryForObject(namespace + "getKeySeqID",input);
			return ((Integer)input.get("seqId")).intValue();
		} catch (SQLException e) {
			logger.error("Internal error: Unable to generate key sequence ID...", e);
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
		}
	}

	void insertKeys(List<KeyInfo> keys) throws QuaterenCommonException{
		try{
			// One timestamp for the whole list, so every key inserted in this call gets the same
			// creation date.
			Timestamp currentTimeStamp = DateUtil.getCurrentTimeStamp();
			// Inserts are queued between startBatch and executeBatch; an empty list reaches
			// executeBatch with nothing queued.
			sqlMapClient.startBatch();
			Iterator<KeyInfo> iter = keys.iterator();
			while(iter.hasNext()){
				KeyInfo key = iter.next();
				// Each key still gets its own sequence id, fetched one at a time inside the loop.
				int seqId = getKeySeqID();
				key.setSeqId(seqId);
				key.setCreationDate(currentTimeStamp);
				KeyInfo clone = key.copy();
				encrypt(clone);
				sqlMapClient.insert(namespace + "insertKey", clone);
			}
			sqlMapClient.executeBatch();
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}
	
	void updateKeyStatusForSeqId(int seqId) throws QuaterenCommonException{
		try{
			sqlMapClient.update(namespace + "updateKeyStatusForSeqId", seqId);
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}

	void updateKeyStatusForOrg(String orgName, String keyStatus) throws QuaterenCommonException{
		try{
			// The keys orgName and status must match the parameter names used by the
			// updateKeyStatusForOrg statement.
			Map input = new HashMap();
			input.put("orgName", orgName);
			input.put("status", keyStatus);
			sqlMapClient.update(namespace + "updateKeyStatusForOrg", input);
		}catch (SQLException sqle) {
			logger.error(sqle.getMessage());
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, sqle);
		}
	}

}
