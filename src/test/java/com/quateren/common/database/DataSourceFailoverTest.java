/*
 * Drives the failover manager built from a three-database configuration: a primary on a port
 * nothing listens on, then backups at 3307 and 3306, which the property builder flattens into
 * URL.1 to URL.3. Tests run in name order and share state: t2 stops 3307 and keeps a non-reverting
 * manager in a static field, and t3 restarts 3307 and waits for the monitor to act on both
 * managers. Helpers pick the n-th data source of a manager, ask a connection which port served it,
 * and poll a condition for up to 20 seconds.
 */
package com.quateren.common.database;

import static com.quateren.common.database.DatabaseConfigTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quateren.common.api.DateUtil;
import com.quateren.common.database.ibatis.ArcotiBatisDataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Failover across three configured databases: the primary a closed port, the backup section 3307 then
 * 3306. Only the 3307 instance is ever stopped (scripts/mariadb-3307.sh); it runs again at the end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataSourceFailoverTest {
    /**
     * A port bound and released during setup, so the primary URL refuses connections.
     */
    private static int closedPort;
    /**
     * Built in t2 with AutoRevert=0 and checked again in t3, which is one reason the test order is
     * fixed.
     */
    private static DBFOManagerImpl noRevert;

    @BeforeClass
    public static void setUp() throws Exception {
        // Starts 3307 first so the backup's first entry is up whatever state an earlier run left.
        mariadb3307("start");
        closedPort = DatabaseConfigTest.closedPort();
        // A one-second monitor sleep lets recoveries show up well within await's 20 seconds; one
        // minimum and one idle connection keep the pools small.
        DatabaseConfigTest.useHome(DatabaseConfigTest.DBCONFIG + "MonitorSleepTime=1\nMinConnections=1\nMaxIdleConnections=1\n"
                + "[quateren/db/primarydb]\nURL.1=" + url(closedPort) + "\nUsername.1=quateren\n"
                + "[quateren/db/backupdb]\nURL.1=" + url(3307) + "\nUsername.1=quateren\n"
                + "URL.2=" + url(3306) + "\nUsername.2=quateren\n");
    }

    @AfterClass
    public static void leave3307Running() throws Exception {
        mariadb3307("start");
    }

    private static void mariadb3307(String action) throws Exception {
        // inheritIO sends the script's output to the test's own; a run over 60 seconds or a
        // non-zero exit fails the test.
        Process p = new ProcessBuilder("bash", "scripts/mariadb-3307.sh", action).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    private static DBFOManagerImpl chain() throws Exception {
        // The shared transactional data source; t3 relies on getting back the manager t2 left on
        // 3306.
        return (DBFOManagerImpl) DataSourceBuilder.getInstance().getDataSource(DataSourceBuilder.DataSourceType.TRANSACTIONAL);
    }

    private static DBFOManagerImpl build(Map props) {
        // Builds another manager from a property map, so a test can vary settings such as
        // AutoRevert or DbCount.
        ArcotiBatisDataSourceFactory factory = new ArcotiBatisDataSourceFactory();
        factory.initialize(props);
        return (DBFOManagerImpl) factory.getDataSource();
    }

    private static QuaterenDataSource entry(DBFOManagerImpl mgr, int index) {
        Iterator it = mgr.getDataSources();
        // Skips index minus one entries, so index is 1-based and matches the URL.n numbering: 2 is
        // 3307, 3 is 3306.
        for (int i = 1; i < index; i++) {
            it.next();
        }
        return (QuaterenDataSource) it.next();
    }

    private static Object query(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Reads only the first column of the first row; every query here returns a single
            // value.
            rs.next();
            return rs.getObject(1);
        }
    }

    private static int port(DBFOManagerImpl mgr) throws SQLException {
        try (Connection c = mgr.getConnection()) {
            // @@port is the server's own port, telling which configured database served the
            // connection.
            return ((Number) query(c, "SELECT @@port")).intValue();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms and returns when the condition holds or after 20 seconds; callers
        // assert the condition again so a timeout fails.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
    }

    private static void assertErrorCode(int code, Statement s, String sql) {
        try {
            s.execute(sql);
            fail("accepted: " + sql);
        } catch (SQLException e) {
            // Compares the vendor error code, not the SQL state.
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void t1_primaryUnreachableAtStartConnectionsComeFromBackup() throws Exception {
        Properties props = DSPropertyBuilder.getInstance().getTransactionalDSProperties();
        // Primary and backup sections merge into one list of three: primary first, then the
        // backups in their own order.
        assertEquals("3", props.getProperty("DbCount"));
        assertEquals(url(closedPort), props.getProperty("URL.1"));
        assertEquals(url(3307), props.getProperty("URL.2"));   // backup URL.1
        assertEquals(url(3306), props.getProperty("URL.3"));   // backup URL.2
        assertEquals("quateren", props.getProperty("Username.3"));
        assertFalse(props.getProperty("Password.3").isEmpty()); // from the key store
        assertEquals("1", props.getProperty("MonitorSleepTime"));
        assertEquals("3", props.getProperty("MaxTries"));       // default

        DBFOManagerImpl mgr = chain();
        // The unreachable primary is marked dead from the start and the first backup, 3307, is
        // current.
        assertFalse(entry(mgr, 1).isAlive());
        assertSame(entry(mgr, 2), mgr.getCurrentDataSource());
        assertTrue(DBFOUtil.isDBAvailable());
        try (Connection c = mgr.getConnection()) {
            assertTrue(c instanceof QuaterenConnection);
            assertEquals(3307, ((Number) query(c, "SELECT @@port")).intValue());
            // DateUtil reads the database: whole seconds of UTC_TIMESTAMP(), no local milliseconds
            Timestamp db = (Timestamp) query(c, "SELECT UTC_TIMESTAMP()");
            Timestamp now = DateUtil.getCurrentTimeStamp();
            assertTrue(Math.abs(now.getTime() - db.getTime()) <= 2000);
            assertEquals(0, now.getNanos());
            // DBTypeUtil's MySQL codes are MariaDB's; such errors reach the caller without a failover
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TEMPORARY TABLE DSFAILOVERTEST (ID INT PRIMARY KEY, NAME VARCHAR(2))");
                s.execute("INSERT INTO DSFAILOVERTEST VALUES (1, 'a')");
                assertErrorCode(DBTypeUtil.getUniqueConstraintErrorCode("mysql"), s, "INSERT INTO DSFAILOVERTEST VALUES (1, 'b')");
                assertErrorCode(DBTypeUtil.getFieldLenExceededErrorCode("mysql"), s, "INSERT INTO DSFAILOVERTEST VALUES (2, 'abc')");
            }
        }
        // Neither SQL error moved the manager off 3307.
        assertSame(entry(mgr, 2), mgr.getCurrentDataSource());
    }

    @Test
    public void t1a_callersTransactionAndSavepointsHoldThroughAnSqlErrorAndEmptyResultsAreNull() throws Exception {
        try (Connection c = chain().getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMPORARY TABLE DSTX (ID INT PRIMARY KEY) ENGINE=InnoDB");
            // The transaction begun here must survive the error below: insert 1, insert 2 rolled
            // back to the savepoint, an update matching no row, so the committed SUM is 1.
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO DSTX VALUES (1)");
            // An update leaves no result set, on the statement or on the prepared statement.
            assertNull(s.getResultSet());
            Savepoint sp = c.setSavepoint();
            s.executeUpdate("INSERT INTO DSTX VALUES (2)");
            c.rollback(sp);
            sp = c.setSavepoint("second");
            c.releaseSavepoint(sp);
            try (PreparedStatement ps = c.prepareStatement("UPDATE DSTX SET ID = ? WHERE ID = 0")) {
                ps.setInt(1, 3);
                assertEquals(0, ps.executeUpdate());
                assertNull(ps.getResultSet());
            }
            // an error outside ARCMNDBERRORCODES: the ping that follows leaves the transaction alone
            assertErrorCode(1054, s, "SELECT NOSUCHCOLUMN FROM DSTX");
            c.commit();
            assertEquals(1L, ((Number) query(c, "SELECT SUM(ID) FROM DSTX")).longValue());
            // a driver error on the metadata of a result set reaches the caller as the SQLException
            try (ResultSet rs = s.executeQuery("SELECT ID FROM DSTX")) {
                // Asking for column 5 of a one-column result makes the driver throw.
                rs.getMetaData().getColumnName(5);
                fail("column 5 of 1");
            } catch (SQLException e) {
                // the driver's own exception, not a reflective wrapper of it
            }
            c.setAutoCommit(true);
            s.execute("DROP TEMPORARY TABLE DSTX");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void t2_statementFailsOverWhenCurrentDatabaseStops() throws Exception {
        DBFOManagerImpl mgr = chain();
        Map props = DSPropertyBuilder.getInstance().getTransactionalDSPropMap();
        // AutoRevert=0: this manager stays on the database it failed over to even after the
        // earlier one recovers, as t3 checks.
        props.put("AutoRevert", "0");
        noRevert = build(props);
        // With only two entries, stopping 3307 leaves this manager no database at all.
        props.put("DbCount", "2"); // the closed port and 3307 only
        DBFOManagerImpl twoDown = build(props);
        // All three connections are opened while 3307 is up, before it is stopped.
        Connection c = mgr.getConnection(), c2 = noRevert.getConnection(), c3 = twoDown.getConnection();
        assertEquals(3307, ((Number) query(c, "SELECT @@port")).intValue());

        mariadb3307("stop");
        // The connection opened before the stop now answers from 3306: the statement itself failed
        // over, not only new connections.
        assertEquals(3306, ((Number) query(c, "SELECT @@port")).intValue());
        assertSame(entry(mgr, 3), mgr.getCurrentDataSource());
        assertFalse(entry(mgr, 2).isAlive());
        assertEquals(3306, port(mgr));
        // two threads find 3307 down at once: the one that switches second keeps the first one's choice
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // Both threads ask noRevert for a connection at about the same moment; each must reach
        // 3306.
        Future<Integer> first = pool.submit(() -> port(noRevert)), second = pool.submit(() -> port(noRevert));
        assertEquals(3306, first.get().intValue());
        assertEquals(3306, second.get().intValue());
        pool.shutdown();
        assertSame(entry(noRevert, 3), noRevert.getCurrentDataSource());
        assertTrue(entry(noRevert, 3).isAlive());
        assertEquals(3306, ((Number) query(c2, "SELECT @@port")).intValue());
        try {
            query(c3, "SELECT @@port");
            fail("no database left");
        } catch (SQLException e) {
            // With every database down, the manager raises its own SQLException carrying 70001 as
            // both error code and SQL state.
            assertEquals(70001, e.getErrorCode());
            assertEquals("70001", e.getSQLState());
        }
        c.close();
        c2.close();
    }

    @Test
    public void t3_monitorBringsRecoveredDatabaseBackOnlyWithAutoRevert() throws Exception {
        DBFOManagerImpl mgr = chain();
        mariadb3307("start");
        // The monitor has to see 3307 alive again and, with auto-revert on, make it current; await
        // allows up to 20 seconds.
        await(() -> mgr.getCurrentDataSource() == entry(mgr, 2));
        assertSame(entry(mgr, 2), mgr.getCurrentDataSource());
        assertEquals(3307, port(mgr));
        // AutoRevert=0: 3307 is marked alive again, yet 3306 stays current
        await(() -> entry(noRevert, 2).isAlive());
        assertTrue(entry(noRevert, 2).isAlive());
        assertSame(entry(noRevert, 3), noRevert.getCurrentDataSource());
        assertEquals(3306, port(noRevert));
    }
}
