/*
 * Lazily creates one pair of javax.sql DataSource objects from the properties prepared by
 * DSPropertyBuilder, each built by an ArcotiBatisDataSourceFactory. The transactional one is
 * always built. The non-transactional one is built only when report databases are configured. Both
 * are created in the constructor, and getDataSource picks between them by type.
 */
package com.quateren.common.database;

import com.quateren.common.database.ibatis.ArcotiBatisDataSourceFactory;
import com.quateren.util.QuaterenException;

import java.util.Map;

import javax.sql.DataSource;

public class DataSourceBuilder {

    private static DataSourceBuilder dsBuilder = null;
    private DataSource transactionalDataSource = null;
    private DataSource nonTransactionalDataSource = null;

    private DataSourceBuilder() throws QuaterenException {
        buildTransactionalDatasource();
        buildNonTransactionalDatasource();
    }

    private void buildTransactionalDatasource() throws QuaterenException {
        // The factory receives a copy of the transactional properties as a Map.
        Map dsMap = DSPropertyBuilder.getInstance().getTransactionalDSPropMap();
        ArcotiBatisDataSourceFactory dsf = new ArcotiBatisDataSourceFactory();
        dsf.initialize(dsMap);
        transactionalDataSource = dsf.getDataSource();
    }

    private void buildNonTransactionalDatasource() throws QuaterenException {
        DSPropertyBuilder dsPropertyBuilder = DSPropertyBuilder.getInstance();

        // When report databases are not configured, nonTransactionalDataSource remains null.
        if (dsPropertyBuilder.isNonTransactionalDSConfigured()) {
            Map nonTransactionalDSMap = dsPropertyBuilder.getNonTransactionalDSProperties();
            ArcotiBatisDataSourceFactory dsf = new ArcotiBatisDataSourceFactory();
            dsf.initialize(nonTransactionalDSMap);
            nonTransactionalDataSource = dsf.getDataSource();
        }
    }

    public synchronized static DataSourceBuilder getInstance() throws QuaterenException {
        if (dsBuilder == null) {
            dsBuilder = new DataSourceBuilder();
        }

        return dsBuilder;
    }

    public static enum DataSourceType {
        TRANSACTIONAL,
        NON_TRANSACTIONAL
    }

    /**
     * Returns null for NON_TRANSACTIONAL when no report database is configured. Any other
     * argument, including null, returns the transactional source.
     */
    public DataSource getDataSource(DataSourceType datasourceType) throws QuaterenException {
        if (datasourceType == DataSourceType.NON_TRANSACTIONAL) {
            return nonTransactionalDataSource;
        }

        return transactionalDataSource;
    }
}
