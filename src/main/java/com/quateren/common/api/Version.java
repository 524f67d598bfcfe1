package com.quateren.common.api;

/**
 * 
 * This interface deals with Version and provide method to get the version
 * information of the component.
 * 
 */
public interface Version
{
	/**
	 * Returns version information for the component named by componentName.
	 */
	String getVersion(String componentName);
}
