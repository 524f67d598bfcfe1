/*
 * Returns a new failover manager when isDBFO is true, otherwise a new plain DBManagerImpl.
 */
package com.quateren.common.database;

public class DBFOFactory {

	public static DBManager getDBFOManager(boolean isDBFO) {
		if (isDBFO)
			return new DBFOManagerImpl();

		return new DBManagerImpl();
	}
}
