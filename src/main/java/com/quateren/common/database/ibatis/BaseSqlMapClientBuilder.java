/*
 * Builds an iBatis SqlMapClient from a mapping configuration, read from the classpath or a
 * supplied Reader. It then replaces the client's transaction manager with a JDBC one over the data
 * source that DataSourceBuilder provides for the requested type. Both constructors request the
 * TRANSACTIONAL data source and store the result for getSqlMapClient. getiBatisNameSpace
 * separately derives a mapping namespace prefix from the configured database type.
 */
package com.quateren.common.database.ibatis;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.database.DBTypeUtil;
import com.quateren.common.database.DSPropertyBuilder;
import com.quateren.common.database.DataSourceBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.transaction.TransactionConfig;
import com.ibatis.sqlmap.engine.transaction.TransactionManager;
import com.ibatis.sqlmap.engine.transaction.jdbc.JdbcTransactionConfig;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseSqlMapClientBuilder {
	
	private static Logger 	logger = LogManager.getLogger(BaseSqlMapClientBuilder.class);
	private static final 	String DbType			= "DbType";	
	private static final 	String ORACLE_DB 		= "oracle";
	private static final 	String MSSQL_DB 		= "mssqlserver";
	private static final 	String DB2_DB 			= "db2";
	/**
	 * Assigned by whichever constructor runs and returned by getSqlMapClient.
	 */
	private SqlMapClient 	sqlMapClient			= null;

	public BaseSqlMapClientBuilder(String configFile) throws QuaterenException {
		
		sqlMapClient = buildSqlMapClient(configFile, DataSourceBuilder.DataSourceType.TRANSACTIONAL);
	}

	public BaseSqlMapClientBuilder(Reader reader) throws QuaterenException {
		
		sqlMapClient =  buildSqlMapClient(reader, DataSourceBuilder.DataSourceType.TRANSACTIONAL);
		}
	
	/**
	 * The configuration is parsed before the data source is looked up, so a malformed
	 * configuration fails first.
	 */
	protected SqlMapClient buildSqlMapClient(Reader reader, DataSourceBuilder.DataSourceType datasourceType) throws QuaterenException {
		
		return prepareSqlMapClient(SqlMapClientBuilder.buildSqlMapClient(reader), datasourceType);

	}

	protected SqlMapClient buildSqlMapClient(String cfgFile, DataSourceBuilder.DataSourceType datasourceType) throws QuaterenException {

		// The config file is resolved on the classpath by iBatis Resources, and its reader is
		// closed once the client is built. An IOException becomes QuaterenException E7125.
		try (Reader reader =  Resources.getResourceAsReader(cfgFile)) {
			return buildSqlMapClient(reader, datasourceType);

		}catch(IOException e) {
			throw new QuaterenException("E7125","Error while building sqlmapclient,"+ e.getMessage(), e);
		}
	}

    /**
     * The client's configured transaction manager is replaced: a JdbcTransactionConfig is bound to
     * the data source and wrapped in a new TransactionManager on the client's delegate. Only
     * SqlMapClientImpl exposes that delegate, so any other client type gets an
     * IllegalArgumentException, which is not converted to QuaterenException.
     */
    protected SqlMapClient prepareSqlMapClient(SqlMapClient sqlMapClient, DataSourceBuilder.DataSourceType datasourceType) throws QuaterenException {
        
		DataSource dbfoDataSource = DataSourceBuilder.getInstance().getDataSource(datasourceType);
		if (dbfoDataSource != null) {
			try{
				TransactionConfig transactionConfig = JdbcTransactionConfig.class.newInstance();
				transactionConfig.setDataSource(dbfoDataSource);
				// With force commit set, iBatis commits at the end of a transaction even when
				// nothing was changed.
				transactionConfig.setForceCommit(true);
				
				if (!(sqlMapClient instanceof SqlMapClientImpl)) {
					throw new IllegalArgumentException("Cannot set TransactionConfig with DataSource for SqlMapClient if not of type ExtendedSqlMapClient: " + sqlMapClient);
				}
				
				SqlMapClientImpl extendedClient = (SqlMapClientImpl) sqlMapClient;
				extendedClient.getDelegate().setTxManager(new TransactionManager(transactionConfig));
				return extendedClient;

			} catch(InstantiationException e) {
				throw new QuaterenException("E7125","Error while building sqlmapclient,"+ e.getMessage(), e);
			
			} catch(IllegalAccessException e){
				throw new QuaterenException("E7125","Error while building sqlmapclient," + e.getMessage(), e);
			}
		}else {
			 // A missing data source for the requested type is reported with the same code, E7125.
			 throw new QuaterenException("E7125","Error while building sqlmapclient, Datasource is null.");
		}
	}
		
	
	/**
	 * Returns servicePrefix followed by the database-specific suffix and a dot; for example,
	 * prefix svc with no known suffix gives svc_unknown. The result is an empty string when the
	 * properties are null or reading them fails, and those errors are only logged.
	 */
	public String getiBatisNameSpace (String servicePrefix) {
		
		String namespace = "";
		String delimeter = ".";
		
		try{
			Properties props = DSPropertyBuilder.getInstance().getTransactionalDSProperties();

			if (props != null) {

				String dbType = props.getProperty(DbType);

				String dbTypeNameSpaceSuffix	= DBTypeUtil.getDBTypeNamespaceSuffix(dbType);

				if (dbTypeNameSpaceSuffix == null) {
					logger.error("Unknown iBatis database namespace suffix found");
					dbTypeNameSpaceSuffix = "_unknown";
				}

				namespace = servicePrefix + dbTypeNameSpaceSuffix + delimeter;

			}else{
				logger.error("iBatis database properies could not be constructed");
			}

		} catch(QuaterenException e){
				logger.error("Error while reading configuration from arcotcommon.ini, ", e);
		} catch(QuaterenCommonException e){
				logger.error(e.getMessage());
		}
		return namespace;
	}
	
	/**
	 * @return Returns the sqlMapClient.
	 */
	public SqlMapClient getSqlMapClient() {
		return sqlMapClient;
	}
}
