/*
 * Translates a database type, given as a configuration name or a number from 1 to 6, into the
 * DBType enum and from there into SQL snippets, vendor error codes and SSL settings. Most lookups
 * resolve the name with getDBTypeFromString and then switch on getDBTypeVal, using the same 1 to 6
 * numbering as getDBTypeFromInt (1 Oracle, 2 DB2, 3 SQL Server, 4 Sybase, 5 MySQL, 6 PostgreSQL).
 * setSSLConfigForDataSource writes into a DBCP BasicDataSource and, for some types, into JVM
 * system properties. executeQuery runs one statement on a caller's connection and closes that
 * connection afterwards.
 */
package com.quateren.common.database;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.database.DBFOConstants.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps database type names and numbers to SQL snippets, vendor error codes and SSL settings. Name
 * matching ignores case. A null name fails with NullPointerException in equalsIgnoreCase, and an
 * unknown name throws QuaterenCommonException with UNKNOWN_DATABASE_SPECIFIED.
 */
public class DBTypeUtil {

    private static Logger       log                        = LogManager.getLogger(DBTypeUtil.class);
    private static final int    ORACLE_UNIQUE_CONSTRAINT_ERROR_CODE         = 1;
    /**
     * DB2 reports SQLCODEs, which are negative for errors, hence the negative DB2 constants.
     */
    private static final int    DB2_UNIQUE_CONSTRAINT_ERROR_CODE            = -803;
    private static final int    MSSQL_UNIQUE_CONSTRAINT_ERROR_CODE          = 2627;
    private static final int    SYBASE_UNIQUE_CONSTRAINT_ERROR_CODE         = 0; //TODO not done
    private static final int    MYSQL_UNIQUE_CONSTRAINT_ERROR_CODE          = 1062;
    private static final int    POSTGRESQL_UNIQUE_CONSTRAINT_ERROR_CODE     = 0; //TODO not done

    private static final int    ORACLE_FIELD_LEN_EXCEEDED_ERROR_CODE        = 12899;
    private static final int    DB2_FIELD_LEN_EXCEEDED_ERROR_CODE           = -302;
    private static final int    MSSQL_FIELD_LEN_EXCEEDED_ERROR_CODE         = 8152;
    private static final int    SYBASE_FIELD_LEN_EXCEEDED_ERROR_CODE        = 0; //TODO not done
    private static final int    MYSQL_FIELD_LEN_EXCEEDED_ERROR_CODE         = 1406;
    private static final int    POSTGRESQL_FIELD_LEN_EXCEEDED_ERROR_CODE    = 0; //TODO not done


    /**
     * A number outside 1 to 6 leaves retType null and ends in UNKNOWN_DATABASE_SPECIFIED with the
     * number as text; for example, 7 gives the message argument "7".
     */
    public static DBType getDBTypeFromInt( int val ) throws QuaterenCommonException {
        DBType retType = null;
        switch(val){
        case 1: retType = DBType.ORACLE;
        break;
        case 2: retType = DBType.DB2;
        break;
        case 3: retType = DBType.SQLSERVER;
        break;
        case 4: retType = DBType.SYBASE;
        break;
        case 5: retType = DBType.MYSQL;
        break;
        case 6: retType = DBType.POSTGRESQL;
        }
        if (retType == null){
            String[] msgVars = new String[1];
            msgVars[0] = Integer.toString(val);
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return retType;
    }

    public static DBType getDBTypeFromString(String dbType) throws QuaterenCommonException{
        DBType retType = null;
        // Accepted names are "oracle", "db2", "mssqlserver" (not "sqlserver"), "sybase", "mysql"
        // and "postgresql"; for example, "MySQL" gives DBType.MYSQL.
        if (dbType.equalsIgnoreCase("oracle")){
            retType = DBType.ORACLE;
        }else if (dbType.equalsIgnoreCase("db2")){
            retType = DBType.DB2;
        }else if (dbType.equalsIgnoreCase("mssqlserver")){
            retType = DBType.SQLSERVER;
        }else if (dbType.equalsIgnoreCase("sybase")){
            retType = DBType.SYBASE;
        }else if (dbType.equalsIgnoreCase("mysql")){
            retType = DBType.MYSQL;
        }else if (dbType.equalsIgnoreCase("postgresql")){
            retType = DBType.POSTGRESQL;
        }
        if (retType == null){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return retType;
    }

    public static String getPingQuery(String dbType) throws QuaterenCommonException{
        // An unknown name already throws inside getDBTypeFromString, so the null check below can
        // only be reached through an enum number outside the six cases.
        int val = getDBTypeFromString(dbType).getDBTypeVal();
        String pingQuery = null;
        switch(val){
        // For example, "ORACLE" resolves to 1 and gives SELECT SYSDATE FROM DUAL.
        case 1: pingQuery = "SELECT SYSDATE FROM DUAL";
        break;
        case 2: pingQuery = "SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1";
        break;
        case 3: pingQuery = "SELECT getdate()";
        break;
        case 4: pingQuery = "";//TODO not done
        break;
        case 5: pingQuery = "SELECT UTC_TIMESTAMP()";
        break;
        case 6: pingQuery = "";//TODO not done
        }
        if (pingQuery == null){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return pingQuery;
    }

    /**
     * Returns an SQL expression for the current UTC time, meant to be embedded in statements.
     */
    public static String getDateFunction(String dbType) throws QuaterenCommonException{
        int val = getDBTypeFromString(dbType).getDBTypeVal();
        String dateFunction = null;
        switch(val){
        // SYS_EXTRACT_UTC converts the session-zone CURRENT_TIMESTAMP to UTC.
        case 1: dateFunction = "SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)";
        break;
        // CURRENT TIMEZONE is the DB2 server's offset from UTC, so subtracting it turns the local
        // CURRENT TIMESTAMP into UTC.
        case 2: dateFunction = "(CURRENT TIMESTAMP-CURRENT TIMEZONE)";
        break;
        case 3: dateFunction = "GETUTCDATE()";
        break;
        case 4: dateFunction = "";//TODO not done
        break;
        case 5: dateFunction = "UTC_TIMESTAMP()";
        break;
        case 6: dateFunction = "";//TODO not done
        }
        if (dateFunction == null){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return dateFunction;
    }

    public static String getDBTypeNamespaceSuffix(String dbType) throws QuaterenCommonException{
        String dbTypeNameSpaceSuffix = null;
        // getDBTypeFromString is called again for each branch tried, so a PostgreSQL name is
        // resolved six times; an unknown name throws on the first call, before any branch is
        // taken.
        if(DBType.ORACLE.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbTypeNameSpaceSuffix = "_oracle";
        }
        else if(DBType.DB2.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbTypeNameSpaceSuffix = "_db2";
        }
        else if(DBType.SQLSERVER.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            // For example, "mssqlserver" gives "_mssql", which differs from the configuration
            // name.
            dbTypeNameSpaceSuffix = "_mssql";
        }
        else if(DBType.SYBASE.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbTypeNameSpaceSuffix = "_sybase";
        }
        else if(DBType.MYSQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbTypeNameSpaceSuffix = "_mysql";
        }
        else if(DBType.POSTGRESQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbTypeNameSpaceSuffix = "_postgresql";
        }
        if(dbTypeNameSpaceSuffix == null){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return dbTypeNameSpaceSuffix;
    }

    /**
     * Oracle and SQL Server get per-connection properties on the pool. DB2 and MySQL set JVM-wide
     * javax.net.ssl system properties that affect every SSL connection in the process, and so does
     * PostgreSQL beside its own properties. Sybase has no SSL settings here and is refused. The key
     * store is used only for MySQL and hostNameinCert only for SQL Server. A null value passed to
     * System.setProperty throws NullPointerException.
     */
    public static void setSSLConfigForDataSource ( String trustStorePath, String trustStorePassword, String keyStorePath, String keyStorePassword, String hostNameinCert, String dbType, BasicDataSource dbcpBasicDataSource) throws QuaterenCommonException{
        // An unknown name throws in the first getDBTypeFromString call, so any name that gets past
        // it matches exactly one branch below.
        if(DBType.ORACLE.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            dbcpBasicDataSource.addConnectionProperty("javax.net.ssl.trustStore", trustStorePath);
            // The trust store type is given as JKS whatever the file's actual format.
            dbcpBasicDataSource.addConnectionProperty("javax.net.ssl.trustStoreType","JKS");
            dbcpBasicDataSource.addConnectionProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        }
        else if(DBType.DB2.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            // System properties last for the life of the JVM, so a later call for another DB2,
            // MySQL or PostgreSQL source overwrites the trust store used by earlier ones.
            System.setProperty("javax.net.ssl.trustStore", trustStorePath);
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
             dbcpBasicDataSource.addConnectionProperty("sslConnection", "true");
        }
        else if(DBType.SQLSERVER.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            // With trustServerCertificate false and encrypt true, the SQL Server driver validates
            // the server certificate against the trust store and checks that it names
            // hostNameInCertificate.
            dbcpBasicDataSource.addConnectionProperty("trustServerCertificate", "false");
            dbcpBasicDataSource.addConnectionProperty("hostNameInCertificate", hostNameinCert);
            dbcpBasicDataSource.addConnectionProperty("trustStorePassword", trustStorePassword);
            dbcpBasicDataSource.addConnectionProperty("trustStore", trustStorePath);
            dbcpBasicDataSource.addConnectionProperty("encrypt", "true");
        }
        else if(DBType.SYBASE.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            // No SSL settings are made for Sybase, so a request for them fails instead of
            // connecting without SSL.
            throw new QuaterenCommonException(CommonErrorCode.INVALID_INPUT_PARAM, new String[] { "TrustStorePath" });
        }
        else if(DBType.MYSQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            System.setProperty("javax.net.ssl.trustStore", trustStorePath);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            // The key store supplies a client certificate if the server asks for one.
            System.setProperty("javax.net.ssl.keyStore", keyStorePath);
            System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
        }
        else if(DBType.POSTGRESQL.equals(DBTypeUtil.getDBTypeFromString(dbType))){
            // ssl=true verifies the server certificate and host name, against the trust store
            // through the default Java SSL factory.
            System.setProperty("javax.net.ssl.trustStore", trustStorePath);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            dbcpBasicDataSource.addConnectionProperty("ssl", "true");
            dbcpBasicDataSource.addConnectionProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory");
        }
    }

    public static int getUniqueConstraintErrorCode(String dbType) throws QuaterenCommonException {
        // For example, "db2" resolves to 2 and gives -803.
        int val = getDBTypeFromString(dbType).getDBTypeVal();
        int errorCode = 0;
        switch(val){
        case 1: errorCode = ORACLE_UNIQUE_CONSTRAINT_ERROR_CODE;
        break;
        case 2: errorCode = DB2_UNIQUE_CONSTRAINT_ERROR_CODE;
        break;
        case 3: errorCode = MSSQL_UNIQUE_CONSTRAINT_ERROR_CODE;
        break;
        case 4: errorCode = SYBASE_UNIQUE_CONSTRAINT_ERROR_CODE;
        break;
        case 5: errorCode = MYSQL_UNIQUE_CONSTRAINT_ERROR_CODE;
        break;
        case 6: errorCode = POSTGRESQL_UNIQUE_CONSTRAINT_ERROR_CODE;
        }
        // errorCode keeps its starting value of 0 when no case matched, and 0 is what triggers the
        // throw.
        if (errorCode == 0){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return errorCode;
    }

    public static int getFieldLenExceededErrorCode(String dbType) throws QuaterenCommonException {
        int val = getDBTypeFromString(dbType).getDBTypeVal();
        int errorCode = 0;
        switch(val){
        // For example, "oracle" gives 12899, Oracle's error for a value too large for its column.
        case 1: errorCode = ORACLE_FIELD_LEN_EXCEEDED_ERROR_CODE;
        break;
        case 2: errorCode = DB2_FIELD_LEN_EXCEEDED_ERROR_CODE;
        break;
        case 3: errorCode = MSSQL_FIELD_LEN_EXCEEDED_ERROR_CODE;
        break;
        case 4: errorCode = SYBASE_FIELD_LEN_EXCEEDED_ERROR_CODE;
        break;
        case 5: errorCode = MYSQL_FIELD_LEN_EXCEEDED_ERROR_CODE;
        break;
        case 6: errorCode = POSTGRESQL_FIELD_LEN_EXCEEDED_ERROR_CODE;
        }
        if (errorCode == 0){
            String[] msgVars = new String[1];
            msgVars[0] = dbType;
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, msgVars);
        }
        return errorCode;
    }

    /**
     * Returns the result of Statement.execute: true only when the query produced a result set, so
     * an update or DDL that succeeds returns false, the same as a failure.
     */
    public static boolean executeQuery(String query, Connection conn){
        Statement statement = null;
        try{
            statement = conn.createStatement();
            boolean isResultSet =
                    statement.execute(query);
            statement.close();
            return isResultSet;
        }catch (SQLException e){
            // Failures are neither logged nor rethrown; false is the only sign of them.
            return false;
        }finally{
            // The passed-in connection is closed here whenever it is non-null, whether the query
            // succeeded or failed, so the caller must not use conn after this call.
            if(conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error("Error in closing connection::"+e);
                }
            }
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.error("Error in closing statement::"+e);
                }
            }
        }
    }
}
