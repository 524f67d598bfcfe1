/*
 * Stores and reads per-organization configuration through a lazily created singleton that holds
 * one SqlMapClient taken from CommonSqlMapClientBuilder. Each data method checks the client and
 * builds a parameter object: OrgConfigParam for key/value rows, ConfigDetails for state rows, or
 * the caller's organization list. It then runs the statement named by the namespace, a dot and the
 * method's own name. Key/value writes use a JDBC batch that is opened and flushed within one call.
 * To group several calls, callers run startTransaction, then the data calls, then
 * commitTransaction and endTransaction, all on the same shared client.
 */
package com.quateren.common.config.impl.db;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.config.model.OrgConfigParam;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton that runs the "commonOrgConfig" statements of the shared SqlMapClient. Every public
 * data method throws QuaterenCommonException with DATASTORE_ERROR, either wrapping the SQLException
 * or, when the client is null, with no cause.
 */
public class OrgConfigService {

    /**
     * Lazily created in getInstance; it stays null if construction throws, so a later call tries
     * again.
     */
    private static OrgConfigService self = null;

    /**
     * Shared by every data method and by the three transaction methods; assigned only in the
     * constructor.
     */
    private SqlMapClient sqlMapClient;
    /**
     * Joined with the delimiter and a statement name to form the mapped statement id, e.g.
     * "commonOrgConfig" + "." + "getOrgConfigParam" gives "commonOrgConfig.getOrgConfigParam",
     * which must match an id in the SQL map.
     */
    private static final String namespace = "commonOrgConfig";
    private static String delimiter = ".";

    private static Logger logger = LogManager.getLogger(OrgConfigService.class);

    /**
     * Synchronized, so concurrent first calls build only one instance; a constructor failure
     * reaches the caller and leaves self null.
     */
    public synchronized static OrgConfigService getInstance() throws QuaterenCommonException {
        if (self == null) {
            self = new OrgConfigService();
        }
        return self;
    }

    /**
     * A builder failure is logged and rethrown as DATASTORE_ERROR with the original exception kept
     * as the cause, so no instance is stored.
     */
    private OrgConfigService() throws QuaterenCommonException {
        try {
            sqlMapClient = CommonSqlMapClientBuilder.getInstance().getSqlMapClient();
        } catch(QuaterenException e) {
            logger.error(e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
        }
    }

    /**
     * Writes one row per map entry, each carrying the same orgName and configName plus that
     * entry's key and value.
     */
    public void insertOrgConfigParams(String orgName, String configName, HashMap<String, String> configKeyValueMap)
            throws QuaterenCommonException {

        if(sqlMapClient != null) {
            OrgConfigParam orgConfigParam = new OrgConfigParam();
            orgConfigParam.setOrgName(orgName);
            orgConfigParam.setConfigName(configName);
			// A null map throws NullPointerException here, before the batch opens; an empty map
			// opens and executes an empty batch. HashMap iteration order is unspecified, so rows
			// are queued in no fixed key order.
			Set<String> keySet = configKeyValueMap.keySet();
            Iterator<String> iter = keySet.iterator();
            try {
                // Inserts in the loop are queued and only sent by executeBatch; if one throws
                // SQLException, the loop stops and executeBatch is not reached.
                sqlMapClient.startBatch();
                while(iter.hasNext()) {
                    String configKey = iter.next();
                    String configValue = configKeyValueMap.get(configKey);
                    // The same parameter object is reused on every pass: only its key and value
                    // change, while the org and config name set above stay fixed.
                    prepareOrgConfigParam(orgConfigParam, configKey, configValue);
                    sqlMapClient.insert(namespace+delimiter+"insertOrgConfigParams", orgConfigParam);
                }
                sqlMapClient.executeBatch();
            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Database error occured : sqlMapClient is null");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    /**
     * Sets only key and value, leaving org and config name as the caller set them.
     */
    private void prepareOrgConfigParam(OrgConfigParam orgConfigParam, String configKey, String value) {
        orgConfigParam.setConfigKey(configKey);
        orgConfigParam.setConfigValue(value);
    }



    /**
     * Builds a probe with org and config name only; the mapped statement decides which rows match
     * it.
     */
    public void deleteOrgConfigParams(String orgName, String configName) throws QuaterenCommonException {
        if(sqlMapClient != null) {
            OrgConfigParam orgConfigParam = new OrgConfigParam();
            orgConfigParam.setOrgName(orgName);
            orgConfigParam.setConfigName(configName);
            try {
                sqlMapClient.delete(namespace+delimiter+"deleteOrgConfigParams", orgConfigParam);
            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Database error occured : sqlMapClient is null");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }


    /**
     * The whole organization list is passed as the single statement parameter; the mapped SQL
     * decides how it is expanded into the query.
     */
    public List<OrgConfigParam> listAllOrgConfigParams(List<String> organizations) throws QuaterenCommonException {

        if(sqlMapClient != null) {
            List<OrgConfigParam> orgConfigParams = null;
            try {
                orgConfigParams = sqlMapClient.queryForList(namespace+delimiter+"listAllOrgConfigParams", organizations);

            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
             return orgConfigParams;
        } else {
             logger.error("Database error occured : sqlMapClient is null");
             throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
         }
    }
    /**
     * The probe carries only config name and org name.
     */
    public List<OrgConfigParam> getOrgConfigParam(String orgName, String configName)
            throws QuaterenCommonException {
        if(sqlMapClient != null) {
            OrgConfigParam orgConfigParam = new OrgConfigParam();
            orgConfigParam.setConfigName(configName);
            orgConfigParam.setOrgName(orgName);
            List<OrgConfigParam> orgConfigParamList = null;
            try {
                // Returns the query's list as is; a failure becomes DATASTORE_ERROR and nothing is
                // returned.
                orgConfigParamList = sqlMapClient.queryForList(namespace+delimiter+"getOrgConfigParam",orgConfigParam);
            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
            return orgConfigParamList;
        } else {
            logger.error("Database error occured : sqlMapClient is null");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }

    }

    /**
     * Passes the caller's ConfigDetails straight to the statement; the SQL map decides which of
     * its fields select the row and which are written.
     */
    public void updateOrgConfigState(ConfigDetails configDetails)
            throws QuaterenCommonException {
       if(sqlMapClient != null) {
           try {
               sqlMapClient.update(namespace+delimiter+"updateOrgConfigState", configDetails);
           } catch(SQLException e) {
               logger.error(e.getMessage());
               throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
           }
       } else {
           logger.error("Database error occured : sqlMapClient is null");
           throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
       }
    }

    /**
     * Same pass-through pattern as updateOrgConfigState, but runs the insert statement.
     */
    public void insertOrgConfigState(ConfigDetails configDetails)
            throws QuaterenCommonException {
       if(sqlMapClient != null) {
          try {
                sqlMapClient.insert(namespace+delimiter+"insertOrgConfigState", configDetails);
           } catch(SQLException e) {
               logger.error(e.getMessage());
               throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
           }
       } else {
           logger.error("Database error occured : sqlMapClient is null");
           throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
       }
    }

    /**
     * Uses the same list-parameter pattern as listAllOrgConfigParams, returning ConfigDetails
     * rows.
     */
    public List<ConfigDetails> listAllOrgConfigState(List<String> organizations)
            throws QuaterenCommonException {
      if(sqlMapClient != null) {
           List<ConfigDetails> configDetailsList = null;
          try {
                configDetailsList = sqlMapClient.queryForList(namespace+delimiter+"listAllOrgConfigState", organizations);
           } catch(SQLException e) {
               logger.error(e.getMessage());
               throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
           }
           return configDetailsList;
      } else {
           logger.error("Database error occured : sqlMapClient is null");
           throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
      }         
    }

    public ConfigDetails getOrgConfigState(String orgName, String configName)
            throws QuaterenCommonException {

        if(sqlMapClient != null) {
			ConfigDetails configDetails = new ConfigDetails();
            configDetails.setConfigName(configName);
            configDetails.setOrgName(orgName);
            try {
                // The probe variable is overwritten with the query result, so the caller gets the
                // row read back, not the filled-in probe.
                configDetails = (ConfigDetails) sqlMapClient.queryForObject(namespace+delimiter+"getOrgConfigState",
                        configDetails);
            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
            return configDetails;
        } else {
            logger.error("Database error occured : sqlMapClient is null");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    /**
     * Opens a transaction on the shared client; iBATIS binds it to the calling thread, so the data
     * calls must run on that thread to take part in it.
     */
    public void startTransaction(String operationName) throws QuaterenCommonException {
        try {
            sqlMapClient.startTransaction();
        } catch(SQLException e) {
            logger.error(e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
        }
    }

    /**
     * Makes the work done since startTransaction permanent; it must come before endTransaction.
     */
    public void commitTransaction(String operationName) throws QuaterenCommonException {
        try {
            sqlMapClient.commitTransaction();
        } catch(SQLException e) {
            logger.error(e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
        }
    }


    /**
     * Closes the transaction. In iBATIS, ending without a prior commit rolls the work back, so it
     * follows commitTransaction on success, or runs alone on an error path.
     */
    public void endTransaction(String operationName) throws QuaterenCommonException {
        try {
            sqlMapClient.endTransaction();
        } catch(SQLException e) {
            logger.error(e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
        }
    }

    /**
     * Applies each map entry as an update to the rows named by orgName and configName; the
     * per-entry updates are queued in one batch and sent by executeBatch.
     */
    public void updateOrgConfigParams(String orgName, String configName, HashMap<String, String> configKeyValueMap)
            throws QuaterenCommonException {

        if(sqlMapClient != null) {
            OrgConfigParam orgConfigParam = new OrgConfigParam();
            orgConfigParam.setOrgName(orgName);
            orgConfigParam.setConfigName(configName);
            try {
				 sqlMapClient.update(namespace+delimiter+"updateOrgConfigParams", orgConfigParam);
                // A null map throws NullPointerException here; it is not an SQLException, so it
                // escapes uncaught after the statement just above has already run.
                Set<String> keySet = configKeyValueMap.keySet();
                Iterator<String> iter = keySet.iterator();
                sqlMapClient.startBatch();
                while(iter.hasNext()) {
                    String configKey = iter.next();
                    String configValue = configKeyValueMap.get(configKey);
                    prepareOrgConfigParam(orgConfigParam, configKey, configValue);
                    sqlMapClient.update(namespace+delimiter+"updateOrgConfigParams", orgConfigParam);
                }
                // Flushes the queued updates; an SQLException from any of them, here or in the
                // loop, becomes DATASTORE_ERROR.
                sqlMapClient.executeBatch();
            } catch(SQLException e) {
                logger.error(e.getMessage());
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Database error occured : sqlMapClient is null");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }

    }

}
