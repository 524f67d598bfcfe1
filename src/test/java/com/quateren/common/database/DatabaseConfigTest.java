/*
 * Checks how the common ini becomes database settings by pointing quateren.home at a fresh
 * temporary directory holding only that file. Tests run in name order: t1's invalid configurations
 * must fail in CommonSqlMapClientBuilder.getInstance with a specific message, and t2 then builds
 * the singletons against a single primary on a closed port. The DBCONFIG, url, closedPort and
 * useHome helpers are package-visible, and DataSourceFailoverTest builds its configuration with
 * them.
 */
package com.quateren.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.api.DateUtil;
import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.database.DBFOConstants.DBType;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The common ini read by DSPropertyBuilder as the chain to CommonSqlMapClientBuilder meets it: rejected
 * configurations first (they leave the singletons unbuilt), then one unreachable database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseConfigTest {
    /**
     * Section shared by every configuration here: the MySQL type with the MariaDB driver.
     */
    static final String DBCONFIG = "[quateren/db/dbconfig]\nDbType=MySQL\nDriver=org.mariadb.jdbc.Driver\n";

    static String url(int port) {
        return "jdbc:mariadb://127.0.0.1:" + port + "/quateren";
    }

    /** A port nothing listens on. */
    static int closedPort() throws IOException {
        // Port 0 asks the OS for a free port; closing the socket right away leaves that port
        // unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A home of its own (under target/) holding only this common ini: nothing else is read from it. */
    static void useHome(String ini) throws IOException {
        // A new directory on each call, so configurations written by different tests never mix;
        // target/ is created if absent.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "dbhome");
        Files.writeString(Files.createDirectory(home.resolve("conf")).resolve("arcotcommon.ini"), ini);
        // Later builds of the library's singletons read their ini from this home.
        System.setProperty("quateren.home", home.toString());
    }

    private static void assertRejected(String message) {
        try {
            CommonSqlMapClientBuilder.getInstance();
            fail("accepted");
        } catch (QuaterenException e) {
            // Compares the whole error message text exactly.
            assertEquals(message, e.getErrorMessage());
        }
    }

    @Test
    public void t1_missingPrimarySectionOrPasswordIsRejected() throws Exception {
        useHome(DBCONFIG + "[quateren/db/backupdb]\nURL.1=" + url(3306) + "\nUsername.1=quateren\n");
        // A backup section with no primary section is refused.
        assertRejected("No database configuration found for primary database");
        // the key store holds no secret under this user name
        useHome(DBCONFIG + "[quateren/db/primarydb]\nURL.1=" + url(3306) + "\nUsername.1=dbconfigtest_nosecret\n");
        // The message names both the entry, Username.1, and its value.
        assertRejected("Password corresponding to Username.1 (dbconfigtest_nosecret) not found.");
    }

    @Test
    public void t2_singleUnreachableDatabase() throws Exception {
        useHome(DBCONFIG + "[quateren/db/primarydb]\nURL.1=" + url(closedPort()) + "\nUsername.1=quateren\n");
        CommonSqlMapClientBuilder builder = CommonSqlMapClientBuilder.getInstance();
        // DbType=MySQL comes back lower-cased.
        assertEquals("mysql", DSPropertyBuilder.getInstance().getTransactionalDSProperties().getProperty("DbType"));
        // The namespace is the module name, the _mysql suffix and a trailing dot.
        assertEquals("common_mysql.", builder.getiBatisNameSpace("common"));
        // Passing null for the type still returns a data source, here a DBManagerImpl.
        assertTrue(DataSourceBuilder.getInstance().getDataSource(null) instanceof DBManagerImpl);
        // The closed port leaves no database reachable.
        assertFalse(DBFOUtil.isDBAvailable());
        // no database: DateUtil falls back to the local clock
        long before = System.currentTimeMillis();
        Timestamp now = DateUtil.getCurrentTimeStamp();
        assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void t3_mysqlValues() throws Exception {
        assertEquals(DBType.MYSQL, DBTypeUtil.getDBTypeFromString("MySQL"));
        assertEquals(DBType.MYSQL, DBTypeUtil.getDBTypeFromInt(5));
        // The ping query is the date function below wrapped in SELECT.
        assertEquals("SELECT UTC_TIMESTAMP()", DBTypeUtil.getPingQuery("mysql"));
        assertEquals("UTC_TIMESTAMP()", DBTypeUtil.getDateFunction("mysql"));
        assertEquals("_mysql", DBTypeUtil.getDBTypeNamespaceSuffix("mysql"));
        try {
            // Only the known type names are accepted; mariadb is not one, even though the driver
            // is MariaDB's.
            DBTypeUtil.getPingQuery("mariadb");
            fail("accepted");
        } catch (QuaterenCommonException e) {
            assertEquals(CommonErrorCode.UNKNOWN_DATABASE_SPECIFIED, e.getNoticeCode());
        }
    }

    @Test
    public void t4_sslTrustStoreIsUsedOrRefused() throws Exception {
        // For postgresql the trust store path is set as the JVM-wide javax.net.ssl.trustStore
        // system property.
        DBTypeUtil.setSSLConfigForDataSource("target/trust.jks", "changeit", null, null, null, "postgresql", new BasicDataSource());
        assertEquals("target/trust.jks", System.getProperty("javax.net.ssl.trustStore"));
        try {
            // The same SSL settings are refused for sybase as an invalid input.
            DBTypeUtil.setSSLConfigForDataSource("target/trust.jks", "changeit", null, null, null, "sybase", new BasicDataSource());
            fail("accepted");
        } catch (QuaterenCommonException e) {
            assertEquals(CommonErrorCode.INVALID_INPUT_PARAM, e.getNoticeCode());
        }
    }
}
