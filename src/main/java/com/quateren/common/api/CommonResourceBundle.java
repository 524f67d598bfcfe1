package com.quateren.common.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and caches resource bundles from the QUATEREN_HOME configuration directory.
 *
 */
public class CommonResourceBundle {
	private static Logger logger = LogManager.getLogger(CommonResourceBundle.class);
	
	/**
     *  default locale.
     */
    public static final String DEFAULT_LOCALE = "en_US";

    /**
     * This map stores resource bundle details. 
     */
    private final Map<String, Map> cachedResourceBundles = new HashMap<String, Map>();
    
    /********************************************************************
    //                                                                 //
    // Public API's -- These can be used for getting the resource bundle
    //                                                                 //
    ********************************************************************/

    /**
     * Retrieve the appropriate resource bundle for default locale.
     * @param resourcename String key
     * @return ResourceBundle instance
     */	
	public ResourceBundle getBundle(String resourcename) throws QuaterenCommonException{
    	return getBundle(resourcename, DEFAULT_LOCALE);
    }
    
    /**
     * Retrieve the appropriate resource bundle.
     * @param resourcename String key
     * @param locale for which resource bundle needs to be found.
     * @return ResourceBundle instance
     */
    public ResourceBundle getBundle(String resourcename, String locale)throws QuaterenCommonException {
        // A blank locale falls back to en_US through the one-argument overload.
        if (StringUtils.isBlank(locale)) {
            return getBundle(resourcename);
        }
        
        // Lookup and insertion share this lock, so each instance loads a name and locale pair at
        // most once.
        synchronized(cachedResourceBundles) {
        	//Check for the localeMap
            Map localeMap = cachedResourceBundles.get(resourcename);
            
            if(localeMap != null) {
                //Check for the requested ResourceBundle
            	ResourceBundle bundle = (ResourceBundle)localeMap.get(locale);
                
            	if(bundle != null) {
                    return bundle;
                }
            }
        	
        	try{
	        	// Failures are not cached, so a missing file is tried again on the next call.
	        	ResourceBundle bundle = doGetBundle(resourcename, locale);
	            if(localeMap == null) {
	                localeMap = new HashMap();
	                cachedResourceBundles.put(resourcename, localeMap);
	            }
	            localeMap.put(locale, bundle);
	            return bundle;
        	}catch(MissingResourceException ex) {
            	logger.error("ResourceBundle ["+resourcename+"] not found."+ex.getMessage());
            	throw new QuaterenCommonException(CommonErrorCode.MISSING_RESOURCE_BUNDLE,ex);
        	}
        }
    }
	
	private ResourceBundle doGetBundle(String resourcename, String locale) throws QuaterenCommonException {
		FileInputStream pin = null;
		ResourceBundle rb = null;
		try{
			// The path is built from QUATEREN_HOME. For example, name quateren-common-message with
			// locale en_US reads conf/resourcebundles/quateren-common-message_en_US.properties.
			pin = new FileInputStream(
					System.getenv("QUATEREN_HOME") + "/conf/resourcebundles/"
							+ resourcename + "_" + locale + ".properties");
			rb = new PropertyResourceBundle(pin);
		} catch (IOException e) {
			// Any read error, including a missing file, becomes MISSING_RESOURCE_BUNDLE. Errors on
			// close are ignored.
			throw new QuaterenCommonException(CommonErrorCode.MISSING_RESOURCE_BUNDLE, e);
		} finally {
			try {
				if(pin != null) {
					pin.close();
				}
			} catch (IOException e) {
				// Ignore this error
			}
		}
		return rb;
	}
}
