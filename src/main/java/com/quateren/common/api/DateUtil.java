/*
 * Formats, parses and fetches dates for the common modules. The current time comes from a chain of
 * sources: a configured-source hook, then an iBatis query in the common namespace, then the local
 * clock. Formatting reads the default pattern from the global org's AAC/Localization config and
 * the default locale from AAC/LocaleManagement on every call, falling back to built-in constants.
 * It then writes the instant in the target time zone through SimpleDateFormat. The iBatis
 * namespace is looked up once and kept in a static field shared by all callers.
 */
package com.quateren.common.api;

import com.quateren.common.config.api.CommonConfigMgmt;
import com.quateren.common.config.api.OrgConfigManager;
import com.quateren.common.config.model.ConfigDetails;
import com.quateren.common.database.ibatis.CommonSqlMapClientBuilder;
import com.quateren.util.QuaterenException;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateUtil {
	private static Logger logger = LogManager.getLogger(DateUtil.class);
    public static final String GMT_TIMEZONE_DEFAULT = "GMT";

    public static final String DATE_FORMAT_WITHOUTTIME = "MM/dd/yyyy";
    public static final String DATE_FORMAT_DEFAULT = "MM/dd/yyyy HH:mm:ss (z)";

    /**
     * Filled on the first database lookup with the trimmed common namespace, then reused; it is
     * prefixed to statement ids.
     */
    private static String namespace;
    
    /**
     * Returns null, so getCurrentTimeStamp goes on to the database step.
     */
    private static Timestamp getCurrentTimeStampFromConfiguredSource(){
    	return null;
    }
    
    
    /**
     * This method returns the current timestamp acc to the currently configured source.
     * If no source configuration is found, it will return the Database current timestamp.
     * If database current timestamp is not found, it will return the local current timestamp.
     * 
     * @return current timestamp
     */
	public static Timestamp getCurrentTimeStamp(){
		Timestamp currentTimeStamp = null;
		
		//try to get the current timestamp from source configuration, if any.
		currentTimeStamp = getCurrentTimeStampFromConfiguredSource();
		if(currentTimeStamp != null){
			return currentTimeStamp;
		}
		
		//try to get current timestamp from database.
		currentTimeStamp = getCurrentTimeStampFromDatabase();
		// Null here means the query failed and was logged or returned no row; the fallback below
		// uses the JVM clock instead.
		if(currentTimeStamp != null){
			return currentTimeStamp;
		}
		
		//return local timestamp. 
		return new Timestamp((new Date()).getTime());
	}
	
	
	/**
	 * This function retrieves the current time stamp for the database
	 * @return database current timestamp.
	 */
	private static Timestamp getCurrentTimeStampFromDatabase(){
		try {
			CommonSqlMapClientBuilder clientBuilder = CommonSqlMapClientBuilder.getInstance();
	        SqlMapClient sqlMapClient = clientBuilder.getSqlMapClient();
	        
	        if (namespace == null) 
	        	namespace = clientBuilder.getiBatisNameSpace("common").trim();
	        
	        // Namespace and statement id are joined with no separator, so any dot must already be
	        // in the namespace value.
	        return (Timestamp)sqlMapClient.queryForObject(namespace+"getCurrentTimeStamp");
		} catch(QuaterenException e) {
			// Errors are logged, not rethrown, and the null result below makes the caller use
			// local time.
			logger.error("Error while retrieving current timestamp from database," + e.getMessage());
		} catch (SQLException e) {
			logger.error("Error while retrieving current timestamp from database," + e.getMessage());
		}
		
		return null;
	}
	
    private static String getDefaultDateTimeFormat() {
    	String defaultDateTimeFormat = DATE_FORMAT_DEFAULT;
    	
		try {
			OrgConfigManager orgConfigManager = CommonConfigMgmt.getInstance().getOrgConfigManager();
			
			ConfigDetails config = orgConfigManager.getOrgConfig(OrgConfigManager.GLOBAL_ORG_NAME, "AAC/Localization");
	        if(config != null) {
	        	HashMap<String, String> configKeyValueMap = config.getConfigKeyValueMap();
	        	
	        	// The key may be absent from the map, which gives null and then the default on the
	        	// next line.
	        	defaultDateTimeFormat = configKeyValueMap.get("DefaultDateTimeFormat");
	        	// For example, a stored value of " yyyy-MM-dd " becomes "yyyy-MM-dd".
	        	defaultDateTimeFormat = StringUtils.isBlank(defaultDateTimeFormat) ? DATE_FORMAT_DEFAULT : defaultDateTimeFormat.trim();
	        }
		} catch (QuaterenCommonException e) {
			// A config failure keeps the built-in pattern, so formatting still works.
			logger.error("Error while retrieving configured default date time format," + e.getMessage() 
					+ ", returning default format,(" + DATE_FORMAT_DEFAULT + ").");
		}
		
		return defaultDateTimeFormat;
    }
    
    private static String getDefaultLocale() {
    	String defaultLocale = L10NUtil.DEFAULT_LOCALE;
    	
		try {
			OrgConfigManager orgConfigManager = CommonConfigMgmt.getInstance().getOrgConfigManager();
			
			ConfigDetails config = orgConfigManager.getOrgConfig(OrgConfigManager.GLOBAL_ORG_NAME, "AAC/LocaleManagement");
	        if(config != null) {
	        	HashMap<String, String> configKeyValueMap = config.getConfigKeyValueMap();
	        	
	        	defaultLocale = configKeyValueMap.get("DefaultLocale");
	        	// A blank or missing DefaultLocale gives L10NUtil.DEFAULT_LOCALE, "en_US".
	        	defaultLocale = StringUtils.isBlank(defaultLocale) ? L10NUtil.DEFAULT_LOCALE : defaultLocale.trim();
	        }
		} catch (QuaterenCommonException e) {
			logger.error("Error while retrieving configured default date time format," + e.getMessage() 
					+ ", returning default format,(" + DATE_FORMAT_DEFAULT + ").");
		}
		
		return defaultLocale;
    }

	public static String getFormattedDate(Date date, String currentTimeZone)throws QuaterenException {
		// Formats into GMT.
		return getFormattedDate(getDefaultDateTimeFormat(), date, currentTimeZone, GMT_TIMEZONE_DEFAULT);
	}
	
	public static String getFormattedDate(Date date, String currentTimeZone, String newTimeZone)throws QuaterenException {
		return getFormattedDate(getDefaultDateTimeFormat(), date, currentTimeZone, newTimeZone);
	}
	
	public static String getFormattedDate(String dateFormat, Date date, String currentTimeZone, String newTimeZone)throws QuaterenException {
		// Inputs are checked before the locale config is read, so bad arguments fail without a
		// config lookup.
		validate(dateFormat, date, currentTimeZone, newTimeZone);

		return getFormattedDate(dateFormat, date, currentTimeZone, newTimeZone, getDefaultLocale());
	}
	
	public static String getFormattedDate(String dateFormat, Date date, String currentTimeZone, String newTimeZone, String localeStr)throws QuaterenException {
		validate(dateFormat, date, currentTimeZone, newTimeZone, localeStr);
		
		Calendar calWithDateAndOldTimeZone = Calendar.getInstance(TimeZone.getTimeZone(currentTimeZone));
		// setTime fixes the instant, so getTime below returns the same instant whatever
		// currentTimeZone is; only newTimeZone shapes the output.
		calWithDateAndOldTimeZone.setTime(date);
		calWithDateAndOldTimeZone.setLenient(false);
		
		// "fr-FR" and "fr_FR" both give language fr, country FR.
		Locale locale = L10NUtil.buildLocaleFromString(localeStr);
		SimpleDateFormat newTimeZoneFormatter = new SimpleDateFormat(dateFormat, locale);
		// An unknown zone ID gives GMT; for 12:00 UTC and "Asia/Kolkata" the default pattern
		// prints 17:30:00 (IST).
		newTimeZoneFormatter.setTimeZone(TimeZone.getTimeZone(newTimeZone));

		return newTimeZoneFormatter.format(calWithDateAndOldTimeZone.getTime());
	}

	/**
	 * Utility to convert the date string to date format as specified by dateFormat 
	 * @param dateString - date string which is passed to be converts into date format.
	 * @param dateFormat - format of date string
	 * @return  date 
	 * @throws QuaterenException - thrown if date string cannot be parsed with the date format.
	 */
	public static Date getDateFromString(String dateString, String dateFormat) throws QuaterenException {
		// A new formatter per call, lenient by default, so 13/01/2020 with MM/dd/yyyy parses as
		// 01/01/2021; a null or bad pattern throws an unchecked exception that is not wrapped.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		
		try {
			return dateFormatter.parse(dateString);
		} catch (ParseException e) {
			logger.error("Invalid date," + e.getMessage());
			throw new QuaterenException(e);
		}
		
	}
	
	/**
	 * Utility to get current date in specified date format.
	 * @param dateFormat - string used for formatting date.
	 * @returns current date.
	 */
	public static String getCurrentDate(String dateFormat) {

		// Uses the JVM clock and default zone, unlike getCurrentDBDate.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		
		return dateFormatter.format(new Date());

	}

	public static String getCurrentDBDate(String dateFormat) {

		// Goes through the source chain, but the formatter below still uses the JVM default zone.
		Timestamp currentTimeStamp = getCurrentTimeStamp();
		Date currentDate = new Date(currentTimeStamp.getTime());

		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);

		return dateFormatter.format(currentDate);
	}
	
	private static void validate(String dateFormat, Date date, String currentTimeZone, String newTimeZone)throws QuaterenException {
		// Checks run in order and the first failure throws; whitespace-only strings count as
		// empty.
		if(dateFormat == null || dateFormat.trim().length() <= 0) {
			throw new QuaterenException("", "Date Format cannot be null.");
		} else if(date == null) {
			throw new QuaterenException("", "Date cannot be null.");
		} else if(currentTimeZone == null || currentTimeZone.trim().length() <= 0) {
			throw new QuaterenException("", "Current Timezone cannot be null.");
		} else if(newTimeZone == null || newTimeZone.trim().length() <= 0) {
			throw new QuaterenException("", "New Timezone cannot be null.");
		}
	}

	private static void validate(String dateFormat, Date date, String currentTimeZone, String newTimeZone, String localeStr)throws QuaterenException {
		validate(dateFormat, date, currentTimeZone, newTimeZone);
		
		// A blank locale is rejected here even though buildLocaleFromString would fall back to the
		// JVM default.
		if(StringUtils.isBlank(localeStr)) {
			throw new QuaterenException("", "Locale string cannot be empty");
		}
	}
}
