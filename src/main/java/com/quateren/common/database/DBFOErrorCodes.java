/*
 * Declares string error codes for a down database and a missing data source.
 */
package com.quateren.common.database;

public interface DBFOErrorCodes {
    public static final String DATABASE_DOWN = "70001";

    public static final String NO_DATASOURCE_SET = "70004";
}
