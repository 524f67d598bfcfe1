/*
 * Records server instances in the database through a lazily created singleton holding one
 * SqlMapClient from CommonSqlMapClientBuilder. Each method checks the client, then runs a
 * statement named "commonSrvMgmt." plus the method's name, with a ServerInstance as the parameter.
 * Insert and update stamp the caller's instance with the current time before writing. A null
 * client or an SQLException is logged with the instance or keys involved and rethrown as
 * QuaterenCommonException with DATASTORE_ERROR.
 */
package com.quateren.common.config.impl.db;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.DateUtil;
import com.quateren.common.api.ServerInstance;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerMgmtService {

    /**
     * Stays null if construction throws, so getInstance tries again on the next call.
     */
    private static ServerMgmtService self = null;

    private SqlMapClient sqlMapClient;

    private static final String namespace = "commonSrvMgmt";
    private static String delimiter = ".";

    private static Logger logger = LogManager.getLogger(ServerMgmtService.class);

    /**
     * A builder failure is logged and becomes DATASTORE_ERROR, with the original exception kept as
     * the cause.
     */
    private ServerMgmtService() throws QuaterenCommonException {
        try {
            sqlMapClient = CommonSqlMapClientBuilder.getInstance().getSqlMapClient();
        } catch(QuaterenException e) {
            logger.error(e.getMessage());
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static ServerMgmtService getInstance() throws QuaterenCommonException {
        if (self == null) {
            self = new ServerMgmtService();
        }
        return self;
    }

    public void insertServerInstance(ServerInstance serverInstance) throws QuaterenCommonException {
        if (sqlMapClient != null) {

            try {
                // The creation date is set on the caller's object and stays set even if the insert
                // then fails.
                Date currentTime = DateUtil.getCurrentTimeStamp();
                serverInstance.setCreationDate(currentTime);
                sqlMapClient.insert(namespace+delimiter+"insertServerInstance",serverInstance);
            } catch (SQLException e) {
                // The log line names only the instance; the SQL error itself travels as the
                // exception's cause.
                logger.error("Internal Error: Could not register " + serverInstance.toString() + "");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }

        } else {
            logger.error("Internal Error: Could not register " + serverInstance.toString() + "");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    /**
     * Returns the row count reported by the update, so 0 means no row matched.
     */
    public int updateServerInstance(ServerInstance serverInstance) throws QuaterenCommonException {
        if (sqlMapClient != null) {

            try {
                Date currentTime = DateUtil.getCurrentTimeStamp();
                // Only the modified date is stamped; the creation date on the object is left as
                // the caller set it.
                serverInstance.setModifiedDate(currentTime);
                return sqlMapClient.update(namespace+delimiter+"updateServerInstance",serverInstance);
            } catch(SQLException e) {
                logger.error("Internal Error: Could not update " + serverInstance.toString() + "");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }

        } else {
            logger.error("Internal Error: Could not update " + serverInstance.toString() + "");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    public ServerInstance retrieveServerInstance(String instanceId,String serverType) throws QuaterenCommonException {
		if (sqlMapClient != null) {

            try {

                // Builds the probe from instanceId and serverType; the cast requires the mapped
                // statement to return a ServerInstance.
                return (ServerInstance)sqlMapClient.queryForObject(namespace+delimiter+"retrieveServerInstance",new ServerInstance(instanceId,serverType));
            } catch(SQLException e) {
                logger.error("Internal Error: Could not retrieve server information with instanceId " + instanceId +", server type, " + serverType);
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Internal Error: Could not retrieve server information with instanceId " + instanceId +", server type, " + serverType);
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    /**
     * Raw List with no statement parameter; the element type is whatever the mapped result
     * produces.
     */
    public List listServerInstance() throws QuaterenCommonException {
        if (sqlMapClient != null) {

            try {
              return sqlMapClient.queryForList(namespace+delimiter+"listServerInstance");
            } catch(SQLException e) {
                logger.error("Internal Error: Could not list registered server instances");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Internal Error: Could not list registered server instances");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

    public void deleteServerInstance(String instanceId, String serverType) throws QuaterenCommonException {

		if (sqlMapClient != null) {

            try {
              // Uses the same two-key probe as retrieveServerInstance.
              sqlMapClient.delete(namespace+delimiter+"deleteServerInstance",new ServerInstance(instanceId,serverType));
            } catch(SQLException e) {
                logger.error("Internal Error: Could not de-registered server instance.");
                throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
            }
        } else {
            logger.error("Internal Error: Could not de-registered server instance.");
            throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
        }
    }

	
}
