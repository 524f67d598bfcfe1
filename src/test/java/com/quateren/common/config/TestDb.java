package com.quateren.common.config;

import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Test support: runs a statement on the library's own database, to remove a test's rows (the library
 * has no delete for them) or to play another instance that changed the database.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void exec(String... sqls) throws Exception {
        try (Connection c = CommonSqlMapClientBuilder.getInstance().getSqlMapClient().getDataSource().getConnection();
                Statement s = c.createStatement()) {
            c.setAutoCommit(true);
            for (String sql : sqls) {
                s.executeUpdate(sql);
            }
        }
    }
}
