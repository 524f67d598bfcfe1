package com.quateren.common.cache.db;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.DateUtil;
import com.quateren.common.cache.CacheRefresher;
import com.quateren.common.cache.ListenerComparator;
import com.quateren.common.cache.model.CacheRefreshEvent;
import com.quateren.common.cache.model.CacheRefreshObject;
import com.quateren.common.cache.model.CacheRefreshScope;
import com.quateren.common.cache.model.CommonConfig;
import com.quateren.common.config.api.CommonConfigManager;
import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.database.DSPropertyBuilder;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Services for cache refresh events table and state table.
 * 
 */

public class CacheRefreshService {

	/**
	 * Lazily created by getInstance and shared by every caller. If construction throws, it stays
	 * null and the next call tries again.
	 */
	private static CacheRefreshService self;

	private SqlMapClient sqlMapClient;
	
	public static final String DATABASE_ERROR = "70000";

	/**
	 * Namespace for SQL
	 */
	private static final String namespace = "common";

	/**
	 * Sequence Name for generating CacheRefreshRequestID
	 */
	private static final String CACHE_REFRESH_REQUESTID_SEQ_NAME = "CACHEREFRESHREQUESTSEQ";

	/**
	 * Name of the database property which will be used for specifying the
	 * interval (in seconds) to be used for determining when to expire/mark as
	 * failed all the events of type ALL/Scope.
	 * 
	 * Note: Property Name is : CMN.MaxAllowedCacheRefreshDuration
	 */
	private static final String MAX_ALLOWED_CACHE_REFRESH_DURATION_KEY = "CMN.MaxAllowedCacheRefreshDuration";

	/**
	 * Default value (in seconds)to be used for determining when to
	 * expire/mark as failed all the events of type ALL/Scope.
	 * 
	 * Note: This would only be used if the database parameter is not set/or
	 * does not have a value.
	 */
	public static final int DEFAULT_MAX_ALLOWED_CACHE_REFRESH_DURATION = 500;
	
	/**
	 * Name of the database property which will be used for specifying the
	 * interval of sleep for thread running CacheRefreshEvent monitor
	 * 
	 * Note: Property Name is : CMN.CacheRefreshEventThreadSleepDuration
	 */
	private static final String CACHEREFRESHEVENT_THREAD_SLEEP_DURATION_KEY = "CMN.CacheRefreshEventThreadSleepDuration";

	/**
	 * Default value to be used for specifying the
	 * interval of sleep for thread running CacheRefreshEvent monitor
	 * 
	 * Note: This would only be used if the database parameter is not set/or
	 * does not have a value.
	 */
	public static final int DEFAULT_CACHEREFRESHEVENT_THREAD_SLEEP_DURATION = 100;

	private static String delimiter = ".";
	
	/**
	 * Logs the module information.
	 */
	private static Logger log = LogManager.getLogger(CacheRefreshService.class);


	/**
	 * Get an instance of the CacheRefreshService
	 * 
	 * @return CacheRefreshService Instance of the CacheRefreshService
	 * @throws QuaterenCommonException
	 *             is thrown when unable to create instance of CacheRefreshService.
	 */
	public static synchronized CacheRefreshService getInstance()
			throws QuaterenCommonException {
		if (self == null) {
			self = new CacheRefreshService();
		}
		return self;
	}

	/**
	 * Default Constructor
	 */
	private CacheRefreshService() throws QuaterenCommonException {
		try {
			this.sqlMapClient = CommonSqlMapClientBuilder.getInstance()
					.getSqlMapClient();
		} catch (QuaterenException e) {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
		}
	}

	/**
	 * Updates cache counter <cacheName, cacheCounter> in state table and
	 * updates instance cache too.
	 * 
	 * @param cacheName
	 *            Cache whose counter needs to be updated
	 * @param startTrans
	 *            If true, then start transaction before updating the cache.
	 *            False otherwise
	 * @throws QuaterenCommonException
	 *             If unable to update the state table
	 */
	public synchronized void updateCacheCounter(String cacheName,
			boolean startTrans) throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				log.debug("Received request to update cache " + "'" + cacheName
						+ "'");
				Integer cacheCounter;
				try {
					if (startTrans)
						sqlMapClient.startTransaction();

					int updatedRows = sqlMapClient.update(namespace + delimiter
							+ "updateCacheCounter", cacheName);

					// Zero updated rows means the cache name has no state row.
					// IllegalArgumentException is unchecked, so it is not wrapped as
					// DATASTORE_ERROR.
					if (updatedRows == 0)
						throw new IllegalArgumentException("Cache with name "
								+ "'" + cacheName + "'" + " does not exist");

					cacheCounter = (Integer) sqlMapClient.queryForObject(namespace
							+ delimiter + "getCacheCounter", cacheName);

					if (startTrans)
						sqlMapClient.commitTransaction();

					// With startTrans true this runs only after the commit, so the in-memory
					// counter never takes a value that was rolled back. With startTrans false it
					// runs before the caller commits.
					CacheRefresher.getInstance().updateCacheCounter(
							cacheName,
							cacheCounter);
				} finally {
					// Ending without a commit rolls back the increment, for example after the
					// missing-cache exception above.
					if (startTrans)
						sqlMapClient.endTransaction();
				}
				log.debug("Cache " + "'" + cacheName + "'"
						+ " counter updated successfully.");

			} catch (SQLException se) {
				log.error("Internal Error: Unable to update cache with name "
						+ "'" + cacheName + "'", se);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						se);
			}
		} else {
			log.error("Internal Error: Unable to update cache with name " + "'"
					+ cacheName + "'");
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/**
	 * Get completed cache refresh count for all caches.
	 * 
	 * @return List of CacheRefreshObject.
	 */
	public List<CacheRefreshObject> getCacheRefreshState()
			throws QuaterenCommonException {
		List<CacheRefreshObject> list = null;
		if (this.sqlMapClient != null) {
			try {
				list = sqlMapClient.queryForList(namespace + delimiter
						+ "getCacheRefreshState");
				// Sorts in place with ListenerComparator. An empty or null result is returned as
				// is, without sorting.
				if (list != null && list.size() > 0) {
					Collections.sort(list, new ListenerComparator());
				}
			} catch (SQLException e) {
				log.error("Internal error: Unable to read cache refresh state"
						+ " table", e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}

		return list;
	}

	/**
	 * Obtains the next value of the cache refresh request sequence.
	 * 
	 * @return String Returns the cache request id.
	 */

	public String getCacheRefreshRequestID() throws QuaterenCommonException {
		try {
			Map<String, Object> input = new HashMap<String, Object>();

			input.put("seqName", CACHE_REFRESH_REQUESTID_SEQ_NAME);
			sqlMapClient.queryForObject(
					namespace + delimiter + "getCacheRefreshRequestID", input);
			return ((Integer) input.get("reqId"))
					.toString();
		} catch (SQLException e) {
			log
					.error(
							"Internal error: Unable to generate requestId for cache refresh request",
							e);
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
		}
	}

	/**
	 * Retrieves the last n events from <ARPFCMNCACHEREFRESHEVENT> table.
	 * 
	 * @return List List of CacheRefreshEvent
	 */

	public List<CacheRefreshEvent> listLastNCacheRefreshEvents(int n)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				CommonSqlMapClientBuilder commonSQLMapBuilder = CommonSqlMapClientBuilder
						.getInstance();
				// The statement name is appended without the delimiter, so the namespace returned
				// here must already end with the separator.
				String newNS = commonSQLMapBuilder.getiBatisNameSpace(namespace);
				return sqlMapClient.queryForList(newNS
						+ "listLastNCacheRefreshEvents", new Integer(n));
			} catch (SQLException e) {
				log
						.error(
								"Internal error: Unable to list last 10 cache refresh events.",
								e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,	e);
			} catch (QuaterenException e) {
				log
						.error(
								"Internal error: Unable to list last 10 cache refresh events.",
								e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,	e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}



	/**
	 * Writes a whole refresh request in one transaction. The first list element is the header
	 * event and gets the new request ID and the timestamp. Every element, the first included, gets
	 * a status row under that same ID. The ID is set on the caller's objects before the commit, so
	 * they carry it even if the inserts later fail. Returns the request ID.
	 */
	public String logCacheRefreshEvent(List<CacheRefreshEvent> cacheRefreshEvents)
			throws QuaterenCommonException {

		// A null or empty list is rejected before any database work, so no sequence value is used
		// up for it.
		if (cacheRefreshEvents == null || cacheRefreshEvents.size() == 0) {
			throw new QuaterenCommonException(CommonErrorCode.INSUFFICIENT_INPUT_PARAM);
		}

		if (this.sqlMapClient != null) {
			try {

				try {
					sqlMapClient.startTransaction();

					Map<String, Object> input = new HashMap<String, Object>();

					input.put("seqName", CACHE_REFRESH_REQUESTID_SEQ_NAME);
					sqlMapClient.queryForObject(
							namespace + delimiter + "getCacheRefreshRequestID",
							input);
					Integer cacheRefID = (Integer) input.get("reqId");

					String requestId = cacheRefID.toString();

					// Element 0 serves both as the header row and as the first status row inserted
					// below.
					CacheRefreshEvent cacheRefreshTxn = cacheRefreshEvents
							.get(0);
					cacheRefreshTxn.setRequestId(requestId);
					boolean isInsertScope = false;

					CacheRefreshEvent.EventType type = cacheRefreshTxn.getType();

					// Only these three types record per-organization scope rows. The other types
					// insert the header and the status rows only.
					if (type == CacheRefreshEvent.EventType.SYSTEM_SCOPE
							|| type == CacheRefreshEvent.EventType.SCOPE
							|| type == CacheRefreshEvent.EventType.SELECTED_ORG) {
						isInsertScope = true;
					}

					cacheRefreshTxn.setTimestamp(DateUtil.getCurrentTimeStamp());

					sqlMapClient.insert(namespace + delimiter
							+ "insertCacheRefreshEvent", cacheRefreshTxn);

					// The scope and status inserts are queued in one batch. executeBatch must run
					// before commitTransaction, or the queued rows are not part of the commit.
					sqlMapClient.startBatch();
					if (isInsertScope) {
						List<String> orgs = cacheRefreshTxn.getOrgs();

						// A null org list inserts no scope rows and still succeeds.
						if (orgs != null) {
							Iterator<String> iter = orgs.iterator();

							while (iter.hasNext()) {
								CacheRefreshScope cacheRefreshScope = new CacheRefreshScope();

								String orgName = iter.next();
								cacheRefreshScope.setRequestId(requestId);
								cacheRefreshScope.setOrgName(orgName);

								sqlMapClient.insert(namespace + delimiter
										+ "insertCacheRefreshScope",
										cacheRefreshScope);
							}
						}
					}

					Iterator<CacheRefreshEvent> iter = cacheRefreshEvents.iterator();

					while (iter.hasNext()) {
						CacheRefreshEvent cacheRefreshEvent = iter
								.next();
						cacheRefreshEvent.setRequestId(requestId);
						sqlMapClient.insert(namespace + delimiter
								+ "insertCacheRefreshStatus", cacheRefreshEvent);
					}

					sqlMapClient.executeBatch();

					sqlMapClient.commitTransaction();
					return requestId;
				} finally {
					// Always runs. If the commit was not reached, iBatis rolls back, so the
					// header, scope and status rows are never left half written.
					sqlMapClient.endTransaction();
				}
			} catch (SQLException e) {
				log
						.error(
								"Internal error: Unable to insert cache refresh event into ARPFCMNCACHEREFRESHEVENT table",
								e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/***
	 * Retrieves the in progress system or scopeall event from
	 * ARPFCMNCACHEREFRESHEVENT table.
	 * 
	 * @return CacheRefreshEvent CacheRefreshEvent that is in-progress and is of
	 *         type SYSTEM_SCOPE or SCOPEALL. Null is returned if no such
	 *         event is found.
	 * @throws QuaterenCommonException
	 */
	public CacheRefreshEvent retrieveInProgresSystemScopeAllEvent()
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return (CacheRefreshEvent) sqlMapClient.queryForObject(namespace
						+ delimiter + "retrieveInProgresSystemScopeAllEvent");
			} catch (SQLException e) {
				log
						.error("Internal error: Unable to retrieve (system or scopeall) cache refresh events.");
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/***
	 * Marks the cache refresh events of the given request as FAILED.
	 *
	 * @param requestId ID that uniquely identifies the refresh request.
	 * @throws QuaterenCommonException
	 */
	public void markAsFailedForRequestID(String requestId) throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				sqlMapClient.update(namespace + delimiter
						+ "markAsFailedForRequestID", requestId);

			} catch (SQLException e) {
				log
						.error("Internal error: Unable to mark the expired cache refresh events as failed.");
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}


	/**
	 * Lists the in progress scoped cache refresh events.
	 */
	public List listInprogressScopeEvent() throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return sqlMapClient.queryForList(namespace + delimiter
						+ "listInprogressScopeEvent");

			} catch (SQLException e) {
				log
						.error("Internal error: Unable to list (scoped) cache refresh events.");
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}


	/**
	 * Retrieves the max requestId for the organization, using the query
	 * specific to the configured database type.
	 *
	 * @param organization
	 *            Name of organization
	 * @return String
	 */

	public String retrieveMaxRequestId(String organization)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				Properties props = DSPropertyBuilder.getInstance()
						.getTransactionalDSProperties();
				String dbType = props.getProperty("DbType");

				// The statement ID is picked by the DbType property. For DbType X the ID is
				// "common.X_retrieveMaxRequestId", and a statement must exist for every database
				// type in use.
				return (String) sqlMapClient.queryForObject(namespace + delimiter
						+ dbType + "_retrieveMaxRequestId", organization);
			} catch (SQLException e) {
				log.error(
						"Internal error: Unable to retrieve max request Id for organization," + organization);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			} catch (QuaterenException e) {
				log.error(
						"Internal error: Unable to retrieve max request Id for organization," + organization);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/**
	 * Checks whether these is an intersecting scope for a SCOPE event.
	 *
	 *
	 * @param organizations
	 *            List of organizations for which cache refresh for type SCOPE
	 *            is requested.
	 * @param requestIds
	 *            List of requestIds for the SYSTEM or SCOPEALL transaction.
	 * @return boolean boolean true If there is an intersecting scope for SCOPE request. 
	 *         false Otherwise.
	 */

	public boolean isIntersectingScope(List organizations, List requestIds)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				CacheRefreshScope cacheRefreshScope = new CacheRefreshScope();

				cacheRefreshScope.setOrganizations(organizations);
				cacheRefreshScope.setRequestIds(requestIds);

				Integer intersectingScopeCount = (Integer) sqlMapClient
						.queryForObject(namespace + delimiter
								+ "isIntersectingScope", cacheRefreshScope);

				// A null count from the query is treated the same as zero, meaning no overlap.
				if (intersectingScopeCount == null
						|| intersectingScopeCount.intValue() <= 0) {
					return false;
				} else {
					return true;
				}
			} catch (SQLException e) {
				log
						.error("Internal error: Unable to retrieve intersecting cache refresh events.");
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	public CacheRefreshEvent retrieveCacheRefreshEvent(String requestId)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return (CacheRefreshEvent) sqlMapClient.queryForObject(namespace
						+ delimiter + "retrieveCacheRefreshEvent", requestId);

			} catch (SQLException e) {
				log
						.error("Internal error: Unable to retrieve cache refresh events from ARPFCMNCACHEREFRESHEVENT table");
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/**
	 * The row is matched on both request ID and admin instance ID, so only that node's entry for
	 * the request is removed.
	 */
	public void deleteCacheRefreshEvent(String requestId, int adminInstanceId)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			CacheRefreshEvent cacheRefreshEvent = new CacheRefreshEvent();

			cacheRefreshEvent.setRequestId(requestId);
			cacheRefreshEvent.setAdminInstanceId(adminInstanceId);
			try {
				sqlMapClient.delete(namespace + delimiter
						+ "deleteCacheRefreshEvent", cacheRefreshEvent);
			} catch (SQLException e) {
				log
						.error(
								"Internal error: Unable to delete cache refresh event with requestid"
										+ requestId + ", adminInstanceId, "
										+ adminInstanceId, e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/**
	 * Retrieves the cache request status for all/specific admin node.
	 * 
	 * @param requestId
	 * @param status
	 * @return Latest status.
	 */
	public List listCacheRefreshStatus(String requestId, CacheRefreshEvent.EventStatus status)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				CacheRefreshEvent event = new CacheRefreshEvent();
				event.setRequestId(requestId);
				event.setStatus(status);

				return sqlMapClient.queryForList(namespace + delimiter
						+ "listCacheRefreshStatus", event);

			} catch (SQLException e) {
				log.error("Internal error: Unable to list cache refresh event"
						+ " status.", e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	
	/**
	 * Retrieves the cache request status for the local node.
	 * 
	 * @param currentCallerEvent
	 *            Cache refresh event for which status is to be retrieved. It
	 *            should contain at least REQUESTID and AdminInstanceId, in
	 *            order to retrieve the status from database
	 *
	 * @return Latest status.
	 * @throws QuaterenCommonException
	 */
	public CacheRefreshEvent retrieveCacheRefreshStatus(
	                                                    CacheRefreshEvent currentCallerEvent)
	throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return (CacheRefreshEvent) sqlMapClient.queryForObject(namespace
						+ delimiter + "retrieveCacheRefreshStatus",
						currentCallerEvent);

			} catch (SQLException e) {
				log.error("Internal error: Unable to retrieve cache refresh"
						+ " event status.", e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR, e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	public List listInprogressEventRequestId(CacheRefreshEvent cacheRefreshEvent)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return sqlMapClient.queryForList(namespace + delimiter
						+ "listInprogressEventRequestId", cacheRefreshEvent);

			} catch (SQLException e) {
				log
						.error("Internal error: Unable to list in-progress cache refresh events for "
										+ cacheRefreshEvent.toString(), e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/**
	 * 
	 * This method updates the status of the given cache refresh event.
	 * 
	 * @param cacheRefreshEvent
	 *            Cache Refresh Event to be updated.
	 *
	 * @throws QuaterenCommonException
	 */
	public void updateCacheRefreshStatus(CacheRefreshEvent cacheRefreshEvent)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				sqlMapClient.update(namespace + delimiter
						+ "updateCacheRefreshStatus", cacheRefreshEvent);
			} catch (SQLException e) {
				log
						.error(
								"Internal error: Unable to update cache refresh event status for event with "
										+ cacheRefreshEvent.toString(), e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	public List listCacheRefreshScope(String requestId)
			throws QuaterenCommonException {
		if (this.sqlMapClient != null) {
			try {
				return sqlMapClient.queryForList(namespace + delimiter
						+ "listCacheRefreshScope", requestId);
			} catch (SQLException e) {
				log
						.error(
								"Internal error: Unable to retrieve cache refresh event scope for request Id "
										+ requestId, e);
				throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR,
						e);
			}
		} else {
			throw new QuaterenCommonException(CommonErrorCode.DATASTORE_ERROR);
		}
	}

	/***
	 * This method is used to read the maximum duration for which cache
	 * refresh events of type ALL or SCOPE can stay in-progress.
	 *
	 * @return int Maximum allowed cache refresh duration (in milliseconds).
	 */
	public int readMaxAllowedCacheRefreshEventDuration()
			throws QuaterenCommonException {
		int allowedDurationInSeconds = CacheRefreshService.DEFAULT_MAX_ALLOWED_CACHE_REFRESH_DURATION;

		try {
			CommonConfigManager commonConfigManager = CommonConfigMgmt
					.getInstance().getCommonConfigManager();

			CommonConfig config = commonConfigManager
					.getConfiguration(MAX_ALLOWED_CACHE_REFRESH_DURATION_KEY);

			if (config != null && config.getParamValue() != null) {
				String interval = config.getParamValue();

				if (StringUtils.isBlank(interval)) {
					interval = String.valueOf(allowedDurationInSeconds);
				} else {
					interval = interval.trim();
				}

				// If parsing throws, the assignment never happens, so the default still holds when
				// the catch below swallows the error.
				allowedDurationInSeconds = Integer.parseInt(interval);
			}
		} catch (Throwable e) {
			// fall back to the default duration
		}

		/*
		 * This needs to be converted to milliseconds to the callers of the
		 * method.
		 */
		return allowedDurationInSeconds * 1000;
	}
	
	/***
	 * This method is used to read the SLEEP duration for the cache refresh
	 * event monitoring thread.
	 * 
	 * @return int Sleep duration.
	 */
	public int readCacheRefreshEventMonitoringThreadSleepDuration()
			throws QuaterenCommonException {
		int sleepDuration = CacheRefreshService.DEFAULT_CACHEREFRESHEVENT_THREAD_SLEEP_DURATION;

		try {
			CommonConfigManager commonConfigManager = CommonConfigMgmt
					.getInstance().getCommonConfigManager();

			CommonConfig config = commonConfigManager
					.getConfiguration(CACHEREFRESHEVENT_THREAD_SLEEP_DURATION_KEY);

			if (config != null && config.getParamValue() != null) {
				String interval = config.getParamValue();

				if (StringUtils.isBlank(interval)) {
					interval = String.valueOf(sleepDuration);
				} else {
					interval = interval.trim();
				}

				sleepDuration = Integer.parseInt(interval);
			}
		} catch (Throwable e) {
			// fall back to the default duration
		}
		return sleepDuration;
	}
}
