/*
 * Builds, once per process, two sets of datasource properties from the application's INI
 * configuration. The transactional set comes from the primary and backup database sections, and
 * the non-transactional set comes from the two report database sections. Each set holds numbered
 * per-database entries (URL.N, Username.N, Password.N and so on), plus the shared pool and
 * failover settings from the dbconfig section, plus a DbCount key. Passwords and trust store
 * passwords are looked up in the secure store instead of the INI file. Everything is read in the
 * private constructor, and callers reach the result through getInstance.
 */
package com.quateren.common.database;

import com.quateren.crypto.api.CryptoUtilException;
import com.quateren.crypto.impl.SecureStoreUtil;
import com.quateren.ini.parser.ConfigurationManager;
import com.quateren.ini.parser.IniConfiguration;
import com.quateren.ini.parser.IniSection;
import com.quateren.util.QuaterenException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class builds the datasource properties using the ini configuration
 * information.
 */
public class DSPropertyBuilder implements DBFOConstants {
    private static Logger logger = LogManager.getLogger(DSPropertyBuilder.class);
    private static DSPropertyBuilder dsPropertyBuilder;
    /**
     * Running number of database entries already written into the Properties being filled. It is
     * reset before each group and shared by every section of that group, so it both numbers the
     * output keys and caps the whole group at MAX_DATABASES_SUPPORTED.
     */
    private int dbCount = 0;
    private Properties transactionalDSProperties;
    private Properties nonTransactionalDSProperties;
    /**
     * Set true only when at least one report database entry was read.
     */
    private boolean nonTransactionalDSConfigured;

    /**
     * All configuration is read here, so changes made after the singleton exists are not picked
     * up.
     */
    private DSPropertyBuilder() throws QuaterenException {
        populateDSProperties();
    }

    private void populateDSProperties() throws QuaterenException {
        IniConfiguration configuration = ConfigurationManager.getIniConfiguration(APP_NAME);
        Properties commonDSProperties = getCommonDsProperties(configuration);
        // The shared values are copied once and added to both groups. They carry no numeric
        // suffix, so they never collide with the per-database keys.
        Map<Object, Object> commonDBPropMap = new HashMap<Object, Object>(commonDSProperties);

        // Configuring triansactional ds properties.
        logger.debug("Reading transactional database properties...");
        transactionalDSProperties = new Properties();
        // Reset so entries number from 1 across primary and backup together. For example, two
        // primary entries and one backup entry become suffixes .1, .2 and .3.
        dbCount = 0;
        // Indexes map to sections in populateUniqueDsProperties: 1 is primary, 2 is backup, 3 and
        // 4 are report databases. Any index above 4 throws there.
        for (int sectionIndex = 1; sectionIndex <= DB_SECTION_COUNT; sectionIndex++) {
            populateUniqueDsProperties(configuration, transactionalDSProperties, sectionIndex);
        }

        // A missing primary section has already thrown by now, so this catches sections that exist
        // but hold no readable entry at .1.
        if (transactionalDSProperties.size() == 0) {
            throw new QuaterenException("Atleast one primary or backup database configuration is required.");
        }

        transactionalDSProperties.putAll(commonDBPropMap);
        // DbCount is the number of entries written across both sections, and it matches the
        // highest suffix used.
        transactionalDSProperties.setProperty("DbCount", Integer.toString(dbCount));
        logger.debug("Transactional database properties read successfully.");

        logger.debug("Reading non-transactional database properties...");
        nonTransactionalDSProperties = new Properties();
        dbCount = 0;
        // Report sections are optional: a missing one is only logged.
        for (int sectionIndex = 3; sectionIndex <= 4; sectionIndex++) {
            populateUniqueDsProperties(configuration, nonTransactionalDSProperties, sectionIndex);
        }

        // When nothing was found, the non-transactional Properties stays empty, without the shared
        // keys or DbCount.
        if (nonTransactionalDSProperties.size() == 0) {
            logger.debug("No non-transactional database(s) configured.");
            nonTransactionalDSConfigured = false;
        } else {
            nonTransactionalDSConfigured = true;
            nonTransactionalDSProperties.putAll(commonDBPropMap);
            nonTransactionalDSProperties.setProperty("DbCount", Integer.toString(dbCount));
            logger.debug("Non-transactional database properties read successfully.");
        }
    }

    /**
     * Reads the quateren/db/dbconfig section and fails if the configuration or that section is
     * absent. Every value is trimmed, and a missing key falls back to a DBFOConstants default.
     * DbType and Driver default to an empty string. For the first eight numeric settings only a
     * missing key takes the default, so a key present but blank stays blank. The last four
     * settings also treat a blank value as missing.
     */
    private Properties getCommonDsProperties(IniConfiguration configuration) throws QuaterenException {
        Properties commonDsProperties = new Properties();

        if (configuration == null) {
            logger.fatal("Startup Failure: File arcotcommon.ini is either missing or the section " +
                    "quateren/db/dbconfig is missing");
            throw new QuaterenException("", "quateren/db/dbconfig is missing in the ini files");
        }

        IniSection dbConfig = configuration.getSection("quateren/db/dbconfig");

        if (dbConfig == null) {
            logger.fatal("Startup Failure: File arcotcommon.ini is either missing or the section " +
                    "quateren/db/dbconfig is missing");
            throw new QuaterenException("", "quateren/db/dbconfig is missing in the ini files");
        }

        String dbType = dbConfig.getStringValue("DbType");

        dbType = (dbType != null) ? dbType.trim() : "";
        // Normalised so later comparisons need not care about case: " Oracle " becomes "oracle".
        dbType = dbType.toLowerCase();

        String driver = dbConfig.getStringValue("Driver");
        driver = (driver != null) ? driver.trim() : "";

        String maxConnections = dbConfig.getStringValue("MaxConnections");
        maxConnections = (maxConnections != null) ? maxConnections.trim() : Integer
                .toString(DEFAULT_MAX_ACTIVE);

        String minConnections = dbConfig.getStringValue("MinConnections");
        minConnections = (minConnections != null) ? minConnections.trim() : Integer
                .toString(DEFAULT_MIN_IDLE);

        String maxIdleConnections = dbConfig.getStringValue("MaxIdleConnections");
        maxIdleConnections = (maxIdleConnections != null) ? maxIdleConnections.trim() : Integer
                .toString(DEFAULT_MAX_IDLE);

        String maxWaitTimeForConnection = dbConfig.getStringValue("MaxWaitTimeForConnection");
        maxWaitTimeForConnection = (maxWaitTimeForConnection != null) ? maxWaitTimeForConnection.trim()
                : Integer.toString(DEFAULT_MAX_WAIT_TIME);

        String autoRevert = dbConfig.getStringValue("AutoRevert");
        autoRevert = (autoRevert != null) ? autoRevert.trim() : Integer.toString(DEFAULT_AUTO_REVERT);

        String monitorSleepTime = dbConfig.getStringValue("MonitorSleepTime");
        monitorSleepTime = (monitorSleepTime != null) ? monitorSleepTime.trim() : Integer
                .toString(DEFAULT_MONITOR_SLEEPTIME);

        String maxTries = dbConfig.getStringValue("MaxTries");
        maxTries = (maxTries != null) ? maxTries.trim() : Integer.toString(DEFAULT_MAX_TRIES);

        String connRetrySleepTime = dbConfig.getStringValue("ConnRetrySleepTime");
        connRetrySleepTime = (connRetrySleepTime != null) ? connRetrySleepTime.trim() : Integer
                .toString(DEFAULT_CONN_RETRY_SLEEPTIME);

        String timeBetweenEvictionRunsMillis = dbConfig.getStringValue("TimeBetweenEvictionRuns");

        // Unlike the settings above, an empty or all-space value also selects the default here.
        if (timeBetweenEvictionRunsMillis == null || timeBetweenEvictionRunsMillis.trim().length() == 0) {
            logger.debug("Using default value of 300000 for TimeBetweenEvictionRuns parameter.");
            timeBetweenEvictionRunsMillis = Integer.toString(DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
        } else {
            timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis.trim();
        }

        String minEvictableIdleTimeMillis = dbConfig.getStringValue("MinEvictableIdleTime");

        if (minEvictableIdleTimeMillis == null || minEvictableIdleTimeMillis.trim().length() == 0) {
            logger.debug("Using default value of 600000 for MinEvictableIdleTime parameter.");
            minEvictableIdleTimeMillis = Integer.toString(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        } else {
            minEvictableIdleTimeMillis = minEvictableIdleTimeMillis.trim();
        }

        String testWhileIdle = dbConfig.getStringValue("TestWhileIdle");

        if (testWhileIdle == null || testWhileIdle.trim().length() == 0) {
            logger.debug("Using default value of true for TestWhileIdle parameter.");
            testWhileIdle = Boolean.toString(DEFAULT_TEST_WHILE_IDLE_BOOL);
        } else {
            testWhileIdle = testWhileIdle.trim();
        }

        String removeAbandoned = dbConfig.getStringValue("RemoveAbandoned");

        if (removeAbandoned == null || removeAbandoned.trim().length() == 0) {
            logger.debug("Using default value of true for RemoveAbandoned parameter.");
            removeAbandoned = Boolean.toString(DEFAULT_REMOVE_ABANDONED_BOOL);
        } else {
            removeAbandoned = removeAbandoned.trim();
        }

        // Every value is non-null at this point, which Properties.setProperty requires.
        commonDsProperties.setProperty("DbType", dbType);
        commonDsProperties.setProperty("Driver", driver);
        commonDsProperties.setProperty("MinConnections", minConnections);
        commonDsProperties.setProperty("MaxConnections", maxConnections);
        commonDsProperties.setProperty("MaxIdleConnections", maxIdleConnections);
        commonDsProperties.setProperty("MaxWaitTimeForConnection", maxWaitTimeForConnection);
        commonDsProperties.setProperty("AutoRevert", autoRevert);
        commonDsProperties.setProperty("MaxTries", maxTries);
        commonDsProperties.setProperty("MonitorSleepTime", monitorSleepTime);
        commonDsProperties.setProperty("ConnRetrySleepTime", connRetrySleepTime);
        commonDsProperties.setProperty("TimeBetweenEvictionRuns", timeBetweenEvictionRunsMillis);
        commonDsProperties.setProperty("MinEvictableIdleTime", minEvictableIdleTimeMillis);
        commonDsProperties.setProperty("TestWhileIdle", testWhileIdle);
        commonDsProperties.setProperty("RemoveAbandoned", removeAbandoned);
        return commonDsProperties;
    }

    /**
     * Copies the numbered entries of one section into dsProperties. It reads suffixes .1, .2 and
     * so on, and re-numbers each entry with the group-wide counter dbCount. Only a missing primary
     * section (index 1) is an error; other missing sections are skipped.
     */
    private void populateUniqueDsProperties(IniConfiguration configuration, Properties dsProperties,
            int sectionIndex)
            throws QuaterenException {
        IniSection dbConfig = null;

        switch (sectionIndex) {
        case 1:
            dbConfig = configuration.getSection("quateren/db/primarydb");
            break;
        case 2:
            dbConfig = configuration.getSection("quateren/db/backupdb");
            break;
        case 3:
            dbConfig = configuration.getSection(SECTION_REPORT_DB_PRIMARY);
            break;
        case 4:
            dbConfig = configuration.getSection(SECTION_REPORT_DB_BACKUP);
            break;
        default:
            throw new QuaterenException("", "No database configuration found for database index = "
                    + sectionIndex);
        }

        // The primary database is mandatory; backup and report sections are optional.
        if (dbConfig == null) {
            if (sectionIndex == 1) {
                logger.fatal("Startup Failure: The section quateren/db/primarydb is missing");
                throw new QuaterenException("", "No database configuration found for primary database");
            } else {
                logger.debug("No database configuration found for database index = " + sectionIndex);
                return;
            }
        }

        // Stops at MAX_DATABASES_SUPPORTED entries for this section, or as soon as the group
        // counter reaches that cap. If the primary section already filled the cap, the backup loop
        // does not run at all.
        for (int i = 1; i <= MAX_DATABASES_SUPPORTED && (dbCount != MAX_DATABASES_SUPPORTED); i++) {
            String propSuffix = "." + i;
            String connectionUrl;
            String userName;
            String password;
            String appServerConnectionPoolName;
            connectionUrl = dbConfig.getStringValue("URL" + propSuffix);
            connectionUrl = (connectionUrl != null) ? connectionUrl.trim() : "";
            userName = dbConfig.getStringValue("Username" + propSuffix);
            userName = (userName != null) ? userName.trim() : "";
            appServerConnectionPoolName = dbConfig.getStringValue("AppServerConnectionPoolName" + propSuffix);

            if (StringUtils.isBlank(connectionUrl) && StringUtils.isBlank(userName)
                    && StringUtils.isBlank(appServerConnectionPoolName)) {
                // Reading ends at the first gap. With entries .1 and .3 only, .3 is never read.
                break;
            }

            // The output suffix follows the group counter, not the section's own suffix. With two
            // primary entries, backup URL.1 is stored as URL.3.
            String iBatisPropSuffix = "." + (dbCount + 1);

            try {
                // The secure store is initialised before each entry's lookups. A crypto failure is
                // rethrown with its error code.
                SecureStoreUtil.initVPASCryptoUtil();
            } catch (CryptoUtilException e) {
                throw new QuaterenException(e.getErrorCode(), "Failed to initialize secure store util, "
                        + e.getMessage());
            }

            // A pool name takes precedence: URL, username and password are neither checked nor
            // written for this entry, but the entry still counts toward dbCount.
            if (!StringUtils.isBlank(appServerConnectionPoolName)) {
                // AppServerConnectionPoolName provided. No need to process
                // UserName and password.
                dsProperties.setProperty("AppServerConnectionPoolName" + iBatisPropSuffix,
                        appServerConnectionPoolName);

            } else {
                // Without a pool name, both URL and Username are required for the entry.
                if (StringUtils.isBlank(connectionUrl)) {
                    throw new QuaterenException("", "Connection URL, " + "URL" + propSuffix + ", is empty");
                }

                if (StringUtils.isBlank(userName)) {
                    throw new QuaterenException("", "Username , " + "Username" + propSuffix + ", is empty");
                }

                password = "";
                try {
                    // The database password is keyed in the secure store by the username, and a
                    // blank result is an error.
                    password = SecureStoreUtil.getKeyValue(userName, false);
                    password = (password != null) ? password.trim() : "";
                } catch (CryptoUtilException e) {
                    throw new QuaterenException(e);
                }

                if (StringUtils.isBlank(password)) {
                    throw new QuaterenException("", "Password corresponding to " + "Username" + propSuffix
                            + " (" + userName + ") not found.");
                }

                String trustStorePath = dbConfig.getStringValue("TrustStorePath" + propSuffix);
                boolean isSSLRequired = false;

                // SSL is turned on by any non-empty value, checked before trimming.
                if (trustStorePath != null && trustStorePath.length() > 0) {
                    isSSLRequired = true;
                }

                trustStorePath = (trustStorePath != null) ? trustStorePath.trim() : "";

                String trustStorePassword = "";
                String hostNameInCert = "";

                if (isSSLRequired) {

                    // SSL is required. Take the trust store password
                    try {
                        // The trust store password is keyed by the property name with this
                        // section's suffix, such as "TrustStorePath.1", not by the path value.
                        trustStorePassword = SecureStoreUtil.getKeyValue("TrustStorePath" + propSuffix,
                                false);
                        trustStorePassword = (trustStorePassword != null) ? trustStorePassword.trim() : "";
                        if (trustStorePassword == null || trustStorePassword.length() == 0) {
                            throw new QuaterenException(
                                    "Trust store Password must be specified for TrustStorePath" + propSuffix,
                                    new NullPointerException());
                        }
                    } catch (CryptoUtilException e) {
                        throw new QuaterenException(e);
                    }
                    hostNameInCert = dbConfig.getStringValue("HostNameInCertificate" + propSuffix);
                    hostNameInCert = (hostNameInCert != null) ? hostNameInCert.trim() : "";
                }

                // An empty pool name is written so that each entry index has this key in both
                // branches.
                dsProperties.setProperty("AppServerConnectionPoolName" + iBatisPropSuffix, "");
                dsProperties.setProperty("URL" + iBatisPropSuffix, connectionUrl);
                dsProperties.setProperty("Username" + iBatisPropSuffix, userName);
                dsProperties.setProperty("Password" + iBatisPropSuffix, password);
                // Without SSL, the three trust store keys are written as empty strings.
                dsProperties.setProperty("TrustStorePath" + iBatisPropSuffix, trustStorePath);
                dsProperties.setProperty("TrustStorePassword" + iBatisPropSuffix, trustStorePassword);
                dsProperties.setProperty("HostNameInCertificate" + iBatisPropSuffix, hostNameInCert);
            }
            dbCount++;
        }
    }

    /**
     * Lazily creates the singleton under the class lock. If construction throws, the field stays
     * null and the next call tries again.
     */
    public synchronized static DSPropertyBuilder getInstance() throws QuaterenException {
        if (dsPropertyBuilder == null) {
            dsPropertyBuilder = new DSPropertyBuilder();
        }

        return dsPropertyBuilder;
    }

    /**
     * Returns a HashMap copy, so changes by the caller do not alter the stored Properties.
     */
    public Map getTransactionalDSPropMap() throws QuaterenException {
        Properties props = getTransactionalDSProperties();
        return new HashMap(props);
    }

    public boolean isNonTransactionalDSConfigured() {
        return nonTransactionalDSConfigured;
    }

    public Properties getTransactionalDSProperties() throws QuaterenException {
        return transactionalDSProperties;
    }

    /**
     * Empty when isNonTransactionalDSConfigured returns false.
     */
    public Properties getNonTransactionalDSProperties() {
        return nonTransactionalDSProperties;
    }
}
