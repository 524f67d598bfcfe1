package com.quateren.common.database.ibatis;

import com.quateren.util.QuaterenException;

/**
 * The Class CommonSqlMapClientBuilder.
 */
public class CommonSqlMapClientBuilder extends BaseSqlMapClientBuilder 
{

	/** The Constant COMMON_CONFIG_CFG_FILE. */
	private static final String COMMON_CONFIG_CFG_FILE = "common-config-ibatis.xml";

	/** The instance. */
	private static CommonSqlMapClientBuilder instance = null;

	/**
	 * Instantiates a new common sql map client builder.
	 *
	 * @param configFile the config file
	 * @throws QuaterenException the quateren exception
	 */
	public CommonSqlMapClientBuilder(String configFile) throws QuaterenException 
	{
		super(configFile);
	}

	/**
	 * Gets the single instance of CommonSqlMapClientBuilder.
	 *
	 * @return single instance of CommonSqlMapClientBuilder
	 * @throws QuaterenException the quateren exception
	 */
	public static synchronized CommonSqlMapClientBuilder getInstance() throws QuaterenException 
	{
		// Builds the single builder from common-config-ibatis.xml on first call. The method is
		// synchronized, so concurrent first calls create only one. If the constructor throws,
		// instance stays null and the next call tries again.
		if (instance == null)
			instance = new CommonSqlMapClientBuilder(COMMON_CONFIG_CFG_FILE);

		return instance;
	}
}
