/*
 * Reads and writes the common module's configuration rows through one iBatis SqlMapClient, held by
 * a lazily created singleton. Each method builds its statement id as "commonConfig." plus the
 * statement name and wraps any SQLException in a QuaterenException with DATABASE_ERROR. When the
 * client is null, reads return null and writes do nothing, without an error. The batch update
 * sends all row updates in one batch inside one transaction.
 */
package com.quateren.common.cache.db;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DAO for Configuration table
 * 
 */

public class ConfigService {

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static ConfigService self;

	private SqlMapClient sqlMapClient;

	/**
	 * Namespace for SQL
	 */
	private static final String namespace = "commonConfig";

	private static String delimiter = ".";

	/**
	 * Logs the module information.
	 */
	private static Logger log = LogManager.getLogger(ConfigService.class);

	/**
	 * Get an instance of the ConfigService
	 * 
	 * @return ConfigService object
	 * @throws QuaterenException
	 *             is thrown when unable to create instance of ConfigService.
	 */
	public static synchronized ConfigService getInstance()
			throws QuaterenException {
		// If the constructor throws, self stays null, so the next call tries again.
		if (self == null) {
			self = new ConfigService();
		}
		return self;
	}

	/**
	 * Default Constructor
	 */
	private ConfigService() throws QuaterenException {
		// Fetched once and used by every method; a null here makes every later call skip the
		// database.
		this.sqlMapClient = CommonSqlMapClientBuilder.getInstance()
				.getSqlMapClient();
	}

	/**
	 * Get all the configuration parameters of Common module
	 * 
	 * @return List : List of configuration parameters and its values
	 * @throws QuaterenException
	 */

	@SuppressWarnings("unchecked")
	public List<CommonConfig> listConfiguration() throws QuaterenException {
		List<CommonConfig> configList = null;
		if (this.sqlMapClient != null) {
			try {
				configList = sqlMapClient.queryForList(namespace + delimiter
						+ "listConfiguration");
			} catch (SQLException sqlEx) {
				log.error("Internal error: Unable to list common configuration '",
						sqlEx);
				throw new QuaterenException(CommonErrorCode.DATABASE_ERROR, sqlEx);
			}
		}
		// Null when there is no client; otherwise the rows the listConfiguration statement
		// returns.
		return configList;
	}

	/**
	 * Get value of configuration for paramName
	 * 
	 * @return CommonConfig
	 * @throws QuaterenException
	 */
	public CommonConfig getConfiguration(String paramName)
			throws QuaterenException {
		CommonConfig config = null;
		if (this.sqlMapClient != null) {
			try {
				// Looked up by parameter name; iBatis returns null when no row matches, and the
				// caller gets that null.
				config = (CommonConfig) sqlMapClient.queryForObject(namespace
						+ delimiter + "getConfiguration", paramName);
			} catch (SQLException sqlEx) {
				log.error("Internal error: Unable to get Configuration " + "'"
						+ paramName + "'", sqlEx);
				throw new QuaterenException(CommonErrorCode.DATABASE_ERROR, sqlEx);
			}
		}
		return config;
	}

	/**
	 * Update configurations
	 * 
	 * @param commonConfigList
	 *            List<CommonConfig>: List of modified configuration parameter -
	 *            value pairs
	 * @throws QuaterenException
	 */
	public void batchUpdateConfiguration(List<CommonConfig> commonConfigList)
			throws QuaterenException {
		CommonConfig commonConfig = null;
		Iterator<CommonConfig> iterator = null;

		if (this.sqlMapClient != null) {
			try {
				iterator = commonConfigList.iterator();
				// The transaction starts before the batch, so the queued updates are committed
				// only after executeBatch succeeds.
				sqlMapClient.startTransaction();
				sqlMapClient.startBatch();
				while (iterator.hasNext()) {
					commonConfig = iterator.next();
					// Queued, not run at once; every update is sent together at executeBatch.
					sqlMapClient.update(namespace + delimiter
							+ "updateConfiguration", commonConfig);
				}
				sqlMapClient.executeBatch();
				sqlMapClient.commitTransaction();
			} catch (SQLException sqlEx) {
				log.error("Internal error: Unable to Update Cache Configuration",
						sqlEx);
				throw new QuaterenException(CommonErrorCode.DATABASE_ERROR, sqlEx);
			} finally {
				try {
					// Runs whether or not the commit was reached; if it was not, iBatis rolls back
					// the queued updates.
					sqlMapClient.endTransaction();
				} catch (SQLException sqlEx) {
					log.error("Internal error: Unable to Update Cache Configuration",
							sqlEx);
					throw new QuaterenException(CommonErrorCode.DATABASE_ERROR,
							sqlEx);
				}
			}
		}
	}

	public void createConfiguration(CommonConfig config)
			throws QuaterenException {
		if (this.sqlMapClient != null) {
			try {
				// No explicit transaction here, so the insert runs in iBatis's own per-statement
				// transaction.
				sqlMapClient.insert(namespace + delimiter + "createConfiguration",
						config);
			} catch (SQLException sqlEx) {
				log.error("Internal error: Unable to create Configuration", sqlEx);
				throw new QuaterenException(CommonErrorCode.DATABASE_ERROR, sqlEx);
			}
		}

	}

}
