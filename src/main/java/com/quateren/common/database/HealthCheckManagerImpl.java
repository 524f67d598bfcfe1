/*
 * Holds a single DataSource and hands out connections from it. addDataSource replaces the held
 * source rather than adding to a list, and equality depends only on that source.
 */
package com.quateren.common.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class HealthCheckManagerImpl {
    private DataSource currentDataSource;

    public void addDataSource(DataSource dataSource) throws SQLException {
        this.currentDataSource = dataSource;
    }

    public Connection getConnection() throws SQLException {
        // The SQL state is NO_DATASOURCE_SET, and the same constant parsed as an int is the vendor
        // code.
        if (currentDataSource == null) {
            throw new SQLException("No Datasource is set.",
                    DBFOErrorCodes.NO_DATASOURCE_SET,
                    Integer.parseInt(DBFOErrorCodes.NO_DATASOURCE_SET));
        }
        return this.currentDataSource.getConnection();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HealthCheckManagerImpl that = (HealthCheckManagerImpl) o;

        // Two managers are equal when both hold equal data sources or both hold none, matching
        // hashCode below.
        return currentDataSource != null ? currentDataSource.equals(that.currentDataSource)
                : that.currentDataSource == null;
    }

    @Override
    public int hashCode() {
        return currentDataSource != null ? currentDataSource.hashCode() : 0;
    }
}
