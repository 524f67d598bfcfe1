package com.quateren.common.database;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * A DataSource whose calls go to a backing datasource that can be set, re-set or rebuilt at
 * runtime. Implementations decide what the returned QuaterenDataSource is.
 */
public interface DBManager extends DataSource {

    /**
     * To add inactive DataSource after the actual datasource fails
     *
     * @param dbType
     * @param dataSource
     * @param pingQuery
     * @param isJndi
     * @param dsPropMap
     */
    void addDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap) throws SQLException;

    /**
     * To Re add a active DataSource after recovering it
     *
     * @param dbType
     * @param dataSource
     * @param pingQuery
     * @param isJndi
     * @param dsPropMap
     * @param dbNum
     * @return QuaterenDataSource
     */
    QuaterenDataSource readdDataSource(String dbType, DataSource dataSource, String pingQuery, boolean isJndi, Map dsPropMap, int dbNum) throws SQLException;

    /**
     * To Replace a inactive datasource to active when it is Recovering
     * 
     * @param datasourceProperties
     * @param dbNum
     * @return QuaterenDataSource
     * @throws SQLException
     */
    QuaterenDataSource rebuildDataSource(Map datasourceProperties, int dbNum) throws SQLException;
}
