/*
 * Holds the state a dynamic-proxy invocation handler passes along when a forwarded call fails: the
 * real target object, the instance, method and arguments that produced it, and a thread-safe queue
 * of every call made through the proxy. Subclasses call queueMethod before forwarding each call,
 * so the queue lists calls in invocation order, including the one that fails.
 */
package com.quateren.common.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class QuaterenBaseProxyHandler implements InvocationHandler 
{

	private static Logger log;
	
	static {
		log = LogManager.getLogger(QuaterenBaseProxyHandler.class);
	}
	Object delegatee;
	Object delegateGenaratorInstance;
	Method delegateGeneratorMethod;
	Object[] delegateGeneratorArgs;
	/**
	 * Holds MethodArgEntity entries, one per proxied call, in the order they were queued.
	 */
	List executedMethodQueue;

	public QuaterenBaseProxyHandler(Object delegateGenaratorInstance, Object delegatee,
			Method delegateGeneratorMethod, Object[] delegateGeneratorArgs) {
		this.delegateGenaratorInstance = delegateGenaratorInstance;
		this.delegatee = delegatee;
		this.delegateGeneratorMethod = delegateGeneratorMethod;
		this.delegateGeneratorArgs = delegateGeneratorArgs;
		// The synchronized wrapper lets proxy calls from several threads append without losing
		// entries; iterating it still needs manual locking on the list.
		this.executedMethodQueue = Collections.synchronizedList(new LinkedList());
	}
	
	
	/**
	 * Used by the proxies to add the executed methods to the delegated method queue
	 * @param proxy
	 * @param method
	 * @param args
	 * @throws Throwable
	 */
	public void queueMethod(Object proxy, Method method, Object[] args) throws Throwable {
		log.trace("Adding the method," + method.getName() + ", to be delegated to the method stack");
		// For methods with no parameters, a dynamic proxy passes args as null, so entries may
		// carry null arguments.
		MethodArgEntity stackEntity = new MethodArgEntity( method, args);				
		executedMethodQueue.add( stackEntity );		
	}
	
	/**
	 * @return Returns the delegatee.
	 */
	public Object getDelegatee() {
		return delegatee;
	}
	/**
	 * @param delegatee The delegatee to set.
	 */
	public void setDelegatee(Object delegatee) {
		// Replacing the target leaves the queue of recorded calls unchanged.
		this.delegatee = delegatee;
	}
	

	public Object[] getDelegateGeneratorArgs() {
		return delegateGeneratorArgs;
	}

	public void setDelegateGeneratorArgs(Object[] delegateGeneratorArgs) {
		this.delegateGeneratorArgs = delegateGeneratorArgs;
	}

	public Method getDelegateGeneratorMethod() {
		return delegateGeneratorMethod;
	}

	public void setDelegateGeneratorMethod(Method delegateGeneratorMethod) {
		this.delegateGeneratorMethod = delegateGeneratorMethod;
	}

	public Object getDelegateGenaratorInstance() {
		return delegateGenaratorInstance;
	}

	public void setDelegateGenaratorInstance(Object delegateGenaratorInstance) {
		this.delegateGenaratorInstance = delegateGenaratorInstance;
	}

}
