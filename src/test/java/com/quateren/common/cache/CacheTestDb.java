/*
 * Helpers that take connections from the library's data source: update and value bind their
 * arguments in order as positional parameters, counter and bump read and move a cache's counter
 * row, and monitoringThread looks up the refresher's thread by name.
 */
package com.quateren.common.cache;

import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Plain SQL on the library's database, as another server instance sharing it would write.
 */
final class CacheTestDb {
    private CacheTestDb() {
    }

    static Connection connect() throws Exception {
        return CommonSqlMapClientBuilder.getInstance().getSqlMapClient().getDataSource().getConnection();
    }

    static int update(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            int n = ps.executeUpdate();
            // Commits when auto-commit is off, so the change is visible on the library's own
            // connections.
            if (!c.getAutoCommit()) {
                c.commit();
            }
            return n;
        }
    }

    static String value(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // First column of the first row, or null when there is none; counter then throws
                // NumberFormatException for an unknown cache.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static int counter(String cacheName) throws Exception {
        return Integer.parseInt(value("SELECT CACHECOUNTER FROM ARCMNCACHESTATE WHERE CACHENAME = ?", cacheName));
    }

    /** Another instance changed the cache's data and moves its counter. */
    static void bump(String cacheName) throws Exception {
        update("UPDATE ARCMNCACHESTATE SET CACHECOUNTER = CACHECOUNTER + 1 WHERE CACHENAME = ?", cacheName);
    }

    /**
     * Searches all live threads; null when none has that name.
     */
    static Thread monitoringThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("QuaterenCacheRefresher".equals(t.getName())) {
                return t;
            }
        }
        return null;
    }
}
