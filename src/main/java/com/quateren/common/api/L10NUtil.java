package com.quateren.common.api;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Locale-aware number and currency helpers. Each call builds a fresh NumberFormat.
 */
public class L10NUtil {
    public static final String DEFAULT_LOCALE = "en_US";

    public static String getFormattedCurrency(String localeString, Object object) {
		Locale localeObj = buildLocaleFromString(localeString);
		NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(localeObj);
		// format throws IllegalArgumentException when object is not a Number.
		return currencyInstance.format(object);
	}
	
	public static Number getCurrencyValue(String localeString, String currencyString) throws ParseException {
		Locale localeObj = buildLocaleFromString(localeString);
		NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(localeObj);
		// Parsing stops at the first unusable character, so "12abc" gives 12. ParseException comes
		// only when the start cannot be parsed.
		return currencyInstance.parse(currencyString);
	}
	
	public static String getFormattedNumber(String localeString, Object object) {
		Locale localeObj = buildLocaleFromString(localeString);
		NumberFormat numberInstance = NumberFormat.getNumberInstance(localeObj);
		return numberInstance.format(object);
	}
	
	public static Number getNumberValue(String localeString, String numberString) throws ParseException {
		Locale localeObj = buildLocaleFromString(localeString);
		NumberFormat numberInstance = NumberFormat.getNumberInstance(localeObj);
		return numberInstance.parse(numberString);
	}
	
	public static Locale buildLocaleFromString(String localeString)
	{
		try
		{
			// Language codes are lowercase two-letter codes. 
			// Country codes are uppercase two-letter codes. But in the string passed to this 
			// function, we may have a sequence such as 
			// * "en" (single atom)
			// * "en_US" (default format) or
			// * en-US
			// So we parse and get the sequence and build the locale object accordingly. 
			// If there are any parse issues, rely on java to build the locale object for us.

			if (StringUtils.isBlank(localeString)) {
				return Locale.getDefault();
			} 
			
			localeString = localeString.trim();
			
			int hIndex = localeString.indexOf("-");
			int uIndex = localeString.indexOf("_");
			
			String localeDelimiter = "";
			// Strings with both - and _, or with neither, go straight to the Locale constructor.
			if ((hIndex == -1) && (uIndex == -1)) {
				return new Locale(localeString);
			} else if ((hIndex == -1) && (uIndex != -1)) {
				localeDelimiter = "_";
			} else if ((hIndex != -1) && (uIndex == -1)) {
				localeDelimiter = "-";
			} else {
				return new Locale(localeString);
			}
			// The parts map to language, country and variant, so "en-US" gives en and US.
			String[] localeParts = localeString.split(localeDelimiter);

			if (localeParts != null) {
				int count = localeParts.length;
				switch (count) {
					// A string made only of delimiters, such as "_", splits into no parts.
					case 0: return new Locale(localeString);
					case 1: return new Locale(localeParts[0]);
					case 2: return new Locale(localeParts[0], localeParts[1]);
					case 3: return new Locale(localeParts[0], localeParts[1], localeParts[2]);
					// More than three parts keep the whole string as the language.
					default: return new Locale(localeString);
				}
			} else {
				return new Locale(localeString);
			}
		} 
		catch (Throwable t)
		{
			// Any failure falls back to the JVM default locale, the same as blank input.
			return Locale.getDefault();
		}
	}
	
}
