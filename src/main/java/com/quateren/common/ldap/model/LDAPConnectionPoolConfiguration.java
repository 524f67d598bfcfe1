/*
 * Holds one process-wide set of LDAP connection pool sizes and a timeout, created by the first
 * getInstance call. The value -1 marks a setting as unset, and isConfigured reports true only when
 * none of the four is -1.
 */
package com.quateren.common.ldap.model;

import com.quateren.common.ldap.api.LDAPException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPConnectionPoolConfiguration {
	
	private static LDAPConnectionPoolConfiguration globalConfig;

	private static Logger log = LogManager.getLogger(LDAPConnectionPoolConfiguration.class);

	private int initialSize = -1;
	private int maximumSize = -1;
	private int preferredSize = -1;
	private long poolTimeout = -1L;
	
	private LDAPConnectionPoolConfiguration(int initsize, int maxsize, int prefsize, long timeout) {
		initialSize = initsize;
		maximumSize = maxsize;
		preferredSize = prefsize;
		poolTimeout = timeout;
	}

	/**
	 * Arguments matter only on the first call; later calls return the existing instance and ignore
	 * theirs. For example, getInstance(1,10,5,3000) followed by getInstance(2,20,10,0) still gives
	 * an initial size of 1. Synchronized so two first calls cannot create two instances.
	 */
	public synchronized static LDAPConnectionPoolConfiguration getInstance(int initsize, 
					int maxsize, int prefsize, long timeout) throws LDAPException{
		
		if(globalConfig == null)
			globalConfig = new LDAPConnectionPoolConfiguration(initsize, maxsize, prefsize, timeout);

		return globalConfig;
	}
	
	public boolean isConfigured() {
		return !(initialSize == -1 || maximumSize == -1 || preferredSize == -1 || poolTimeout == -1);
	}
	
	public int getPoolInitSize() {
		return initialSize;
	}
	/**
	 * Setters change the single shared instance, so every holder of it sees the new value.
	 */
	public void setPoolInitSize(int poolInitSize) {
		this.initialSize = poolInitSize;
	}

	public int getPoolMaxSize() {
		return maximumSize;
	}
	public void setPoolMaxSize(int poolMaxSize) {
		this.maximumSize = poolMaxSize;
	}
	
	public int getPoolPrefSize() {
		return this.preferredSize;
	}
	public void setPoolPrefSize(int poolPrefSize) {
		this.preferredSize = poolPrefSize;
	}

	public long getPoolTimeout() {
		return poolTimeout;
	}
	public void setPoolTimeout(long poolTimeout) {
		this.poolTimeout = poolTimeout;
	}
	
	public String toString() {
		return "Init-size="+initialSize+", Max-size="+
			maximumSize+", Min-size="+preferredSize+", Timeout = "+poolTimeout;
	}
	
}
