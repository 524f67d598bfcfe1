/*
 * Central table of string keys and default numbers for configuring report databases with failover:
 * section paths for a primary and a backup database, JDBC, JNDI and DBCP property names, pool
 * defaults, trust and key store keys, and a query for database error codes. The nested DBType enum
 * ties each supported database to a number and a lowercase name.
 */
package com.quateren.common.database;

public interface DBFOConstants {
    // Report database sections
    public static final String SECTION_REPORT_DB_PRIMARY = "quateren/report/db/primarydb";
    /**
     * Two report database sections are declared, primary and backup, and DB_SECTION_COUNT below
     * holds the same number, 2.
     */
    public static final String SECTION_REPORT_DB_BACKUP  = "quateren/report/db/backupdb";

    // JDBC connection properties
    public static final String JDBC_DRIVER = "JDBC.Driver";
    public static final String JDBC_CONNECTION_URL = "JDBC.ConnectionURL";
    public static final String JDBC_USERNAME = "JDBC.Username";
    public static final String JDBC_PASSWORD = "JDBC.Password";

    /**
     * Its value is DataSource with a capital S, while the Datasource constant further down has a
     * lowercase s. Because string matching is case sensitive, these are two different keys.
     */
    public static final String JNDI_DATASOURCE_PROP_KEY = "DataSource";

    // Data source types
    public static final String JNDI = "JNDI";
    public static final String DBCP = "DBCP";

    // Context prefix (used for JNDI datasource lookups)
    public static final String JNDI_CONTEXT_PREFIX = "context.";

    // prefix while creating DBCP datasource
    public static final String DBCP_DRIVER_PREFIX   = "Driver.";

    // DBCP pool parameter names
    public static final String MAXACTIVE = "maxActive";
    public static final String MAXIDLE = "maxIdle";
    public static final String MINIDLE = "minIdle";
    public static final String INITIALSIZE = "initialSize";
    public static final String MAXWAIT = "maxWait";
    /**
     * These four keys are capitalised, unlike the lower-camel keys above, and the first two drop
     * the Millis suffix of their constant names. Configuration must use the value text, not the
     * constant name.
     */
    public static final String TIMEBETWEENEVICTIONRUNSMILLIS = "TimeBetweenEvictionRuns";
    public static final String MINEVICTABLEIDLETIMEMILLIS = "MinEvictableIdleTime";
    public static final String TESTWHILEIDLE = "TestWhileIdle";
    public static final String REMOVEABANDONED = "RemoveAbandoned";

    // Default values
    public static final int DEFAULT_INITIAL_SIZE = 4;
    public static final int DEFAULT_MAX_ACTIVE = 32;
    public static final int DEFAULT_MAX_IDLE = 4;
    public static final int DEFAULT_MAX_WAIT_TIME = 10000;
    public static final int DEFAULT_MIN_IDLE = 4;
    public static final int DEFAULT_AUTO_REVERT = 1;
    public static final int DEFAULT_MONITOR_SLEEPTIME = 50;
    public static final int DEFAULT_MAX_TRIES = 3;
    public static final int DEFAULT_DB_COUNT = 1;
    public static final int DEFAULT_CONN_RETRY_SLEEPTIME = 200;
    public static final int MAX_DATABASES_SUPPORTED = 6;
    public static final int DB_SECTION_COUNT = 2;
    public static final int DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 300000; // 5 min expressed in milliseconds
    public static final int DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 600000; // idle time before eviction, 10 min expressed in milliseconds
    public static final boolean DEFAULT_TEST_WHILE_IDLE_BOOL = true;
    public static final boolean DEFAULT_REMOVE_ABANDONED_BOOL = true;

    public static final String POOL_MAXIMUMACTIVECONNECTIONS = "Pool.MaximumActiveConnections";
    public static final String POOL_MAXIMUMIDLECONNECTIONS = "Pool.MaximumIdleConnections";
    public static final String POOL_MAXIMUMWAIT = "Pool.MaximumWait";
    public static final String APP_NAME = "admin";

    // Datasource property names
    public static final String DbType = "DbType";
    public static final String DsType = "DsType";
    public static final String Driver = "Driver";
    public static final String MaxConnections = "MaxConnections";
    public static final String MinConnections = "MinConnections";
    public static final String IncConnections = "IncConnections";
    public static final String MaxIdleConnections = "MaxIdleConnections";
    public static final String MaxWaitTimeForConnection = "MaxWaitTimeForConnection";
    public static final String AutoRevert = "AutoRevert";
    public static final String MaxTries = "MaxTries";
    public static final String ConnRetrySleepTime = "ConnRetrySleepTime";
    public static final String MonitorSleepTime = "MonitorSleepTime";
    public static final String Profiling = "Profiling";
    public static final String EnableBrandLicensing = "EnableBrandLicensing";

    public static final String maxTriesForNewConnection = "maxTriesForNewConnection";
    public static final String connRetrySleepTimeForNewConnection = "connRetrySleepTimeForNewConnection";
    /**
     * The constant name is spelled SEPERATOR, while the next one is spelled SEPARATOR; references
     * must use each spelling as it stands.
     */
    public static final String DOT_SEPERATOR = ".";
    public static final String DOT_ONE_SEPARATOR=".1";
    public static final String DbCount = "DbCount";

    public static final String URL = "URL";
    public static final String Datasource = "Datasource";
    public static final String Username = "Username";
    public static final String Password = "Password";
    public static final String AppServerConnectionPoolName = "AppServerConnectionPoolName";

    // Trust store and key store constants
    public static final String TrustStorePath="TrustStorePath";
    public static final String TrustStorePassword="TrustStorePassword";
    public static final String HostNameInCertificate="HostNameInCertificate";
    public static final String KeyStorePath="KeyStorePath";
    public static final String KeyStorePassword="KeyStorePassword";

    public static final String VALIDATION_QUERY_STRING = "Pool.ValidationQuery";

    /**
     * Declared inside an interface, the enum is implicitly public and static. Each constant
     * carries a fixed number from 1 to 6, which toString maps back to a lowercase name.
     */
    enum DBType {
        ORACLE(1),
        DB2(2),
        SQLSERVER(3),
        SYBASE(4),
        MYSQL(5),
        POSTGRESQL(6);

        /**
         * The constructor sets this once, and every constant passes a number, so the 0 initial
         * value is always replaced.
         */
        int value = 0;

        DBType(int val) {
            value = val;
        }

        public int getDBTypeVal() {
            return value;
        }

        /**
         * The name is chosen by the stored number rather than by name(), so SQLSERVER, holding 3,
         * gives sqlserver. All six constants hit a case, but a new constant whose number has no
         * case would make this return null.
         */
        public String toString() {
            String retType = null;
            switch (value) {
                case 1:
                    retType = "oracle";
                    break;
                case 2:
                    retType = "db2";
                    break;
                case 3:
                    retType = "sqlserver";
                    break;
                case 4:
                    retType = "sybase";
                    break;
                case 5:
                    retType = "mysql";
                    break;
                case 6:
                    retType = "postgresql";
                    break;
            }
            return retType;
        }
    }

    /**
     * Key name for database error codes; the next constant is a query that selects every column
     * and row of ARCMNDBERRORCODES.
     */
    public static final String DB_ERROR_CODES="dbErrorCodes";
    public static final String getDBErrorCodesSql = "SELECT * FROM ARCMNDBERRORCODES";

}
