/*
 * Forwards each call on a proxy to its target object, first recording the call, and hands any
 * failure to DBFOExceptionHandler along with the generator details and recorded calls.
 */
package com.quateren.common.database;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuaterenCallableStatementHandler extends QuaterenBaseProxyHandler {
	
	private static Logger log;
	
	static {
		log = LogManager.getLogger(QuaterenCallableStatementHandler.class);
	}

	public QuaterenCallableStatementHandler(QuaterenConnection delegateGenaratorInstance, Object delegatee,
			Method delegateGeneratorMethod, Object[] delegateGeneratorArgs) {
		super(delegateGenaratorInstance, delegatee, delegateGeneratorMethod, delegateGeneratorArgs);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Queued before invoking, so a call that throws is still in the queue the exception
		// handler receives.
		super.queueMethod(proxy,method,args);
		log.trace("Delegating to the method, " + method.getName());
		try {
			return method.invoke( this.delegatee, args );
		} catch(Exception e) {		
			// Reflection failures arrive wrapped, usually as InvocationTargetException; whatever
			// the handler returns becomes the proxy call's result.
			return DBFOExceptionHandler.handleConnectionDelegateException(e, delegatee, delegateGenaratorInstance, delegateGeneratorMethod, delegateGeneratorArgs, executedMethodQueue, this);
		}
	}	

}
