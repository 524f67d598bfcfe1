package com.quateren.common.api;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * Class representing a standard way of indicating error codes and error messages.
 */
public class NoticeCode
{
	/**
	 * Returned directly for MISSING_RESOURCE_BUNDLE, so describing a missing bundle never tries to
	 * load a bundle.
	 */
	private static final String RESOURCE_BUNDLE_ERROR_MSG = "Resource bundles not found.";

	//Category (severity).

	public static enum Category
	{
		MINOR,
		TRANSACTION,
		CONFIGURATION,
		DATABASE,
		QUATEREN_SYS,
		EXTERNAL,
		UDS
	}

	/**
	 * Constructs a NoticeCode object.
	 * @param code the integer representing the type of exception
	 * @param defaultDescription the default description for this error code
	 * @param category the category of exception
	 * @param resourcename the resource bundle holding the localized descriptions
	 */
	public NoticeCode(int code, String defaultDescription, Category category, String resourcename)
	{
		this.code = code;
		this.defaultDescription = defaultDescription;
		this.category = category;
		this.resourcename = resourcename;
	}
	
	/**
	 * Retrieves the unique integer code for this exception
	 * @return the unique integer code for this exception
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Retrieves the exception's verbose description for the en_US locale.
	 * @return the exception's verbose description
	 */
	public String getDescription()
	{
		return getDescription(CommonResourceBundle.DEFAULT_LOCALE);
	}
	
	/**
	 * Retrieves the exception's verbose description following the same natural language
	 * as specified by locale param
	 * @param locale
	 * @return the exception's verbose description.
	 */
	public String getDescription(String locale){
		try{
			// The match is by code value, so any NoticeCode using 55003 gets this fixed text.
			if(CommonErrorCode.MISSING_RESOURCE_BUNDLE.getCode() == code){
				return RESOURCE_BUNDLE_ERROR_MSG;
			}
			
			// Each call creates a new CommonResourceBundle with an empty cache, so the properties
			// file is read every time.
			CommonResourceBundle resourceBundle = new CommonResourceBundle();			
			// The bundle key is the decimal code, such as "55000".
			return resourceBundle.getBundle(resourcename, locale).getString(Integer.toString(code));
		}
		catch(QuaterenCommonException | MissingResourceException ex){
			// A bundle that cannot be loaded, or that lacks the code, falls back to defaultDescription.
			return defaultDescription;
		}
	}
	
	/**
	 * For exceptions which specify their description in a message variable dependent way, one passes in
	 * the appropriate variable-replacement strings in the supplied argument list.
	 * This way the error message can be richer.
	 * <P>
	 * In the case that once passes in an array of message variables, messages varaibles can be thought of as {0}, {1} etc.
	 * like the description: <BR>
	 * <I>"There was a problem creating a new account for user {0} at the organization {1}. Either there are too few credentials or too few question and answers."</I>
	 * 
	 * @param messageVariables a String array of message variables to be used with this description
	 * @return the exception's verbose description with all the message vars substituted in.
	 */
	public String getDescription(String[] messageVariables)
	{
		return getDescription(CommonResourceBundle.DEFAULT_LOCALE, messageVariables);
	}
	
	/**
	 * For exceptions which specify their description in a message variable dependent way, one passes in
	 * the appropriate variable-replacement strings in the supplied argument list.
	 * This way the error message can be richer.
	 * <P>
	 * In the case that once passes in an array of message variables, messages varaibles can be thought of as {0}, {1} etc.
	 * like the description: <BR>
	 * <I>"There was a problem creating a new account for user {0} at the organization {1}. Either there are too few credentials or too few question and answers."</I>
	 * 
	 * @param locale the locale of the description
	 * @param messageVariables a String array of message variables to be used with this description
	 * @return the exception's verbose description with all the message vars substituted in.
	 */
	public String getDescription(String locale, String[] messageVariables)
	{
		String description = getDescription(locale);
		
		// Without variables the text is returned as is, so {0} stays literal and single quotes are
		// kept.
		if (messageVariables == null)
		{
			return description;
		}

		// MessageFormat treats single quotes as escapes, so "can't" loses its quote. Extra
		// variables are ignored, and a missing variable leaves its {n} in place.
		return MessageFormat.format(description, (Object [])messageVariables);
	}
	
	/**
	 * Gives a cleaner way to printing exceptions, so that these may be more easily parsed programatically.
	 */
	@Override
	public String toString()
	{
		// Produces, for example, "[55000] : Invalid input parameter, {0}" in en_US.
		return "[" + code + "] : " + getDescription();
	}

	/**
	 * Gives a cleaner way to printing exceptions, so that these may be more easily parsed programatically.
	 * 
	 * @param messageVariables a String array of message variables to be used with this description
	 */
	public String toString(String[] messageVariables)
	{
		return "[" + code + "] : " + getDescription(messageVariables);
	}

	/**
	 * gets the Category, or, how bad the exception is.
	 */
	public Category getCategory()
	{
		return category;
	}

	/**
	 * This is the default description, which is used in absence of anything retrievable
	 * from resource bundles.
	 */
	public String getDefaultDescription(){
		return defaultDescription;
	}

	/**
	 * Sets the default description used in absence of anything retrievable from resource bundles.
	 */
	public void setDefaultDescription(String defaultDescription){
		// Codes in CommonErrorCode are shared static instances, so this changes the fallback for
		// every user of that code.
		this.defaultDescription = defaultDescription;
	}
	
	private int code;
	private String defaultDescription;
	private Category category;
	private String resourcename;

	private String description;
}
