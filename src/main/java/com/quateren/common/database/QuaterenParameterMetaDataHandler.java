/*
 * Proxy handler for parameter metadata: each call is first passed to queueMethod, then forwarded
 * to the wrapped metadata object. Any exception, including the InvocationTargetException that
 * reflection wraps driver errors in, goes to
 * DBFOExceptionHandler.handleConnectionDelegateException, and its result is returned in place of
 * the call's.
 */
package com.quateren.common.database;

import java.lang.reflect.Method;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The parent passed in here is the statement that produced this metadata, not an QuaterenConnection.
 */
public class QuaterenParameterMetaDataHandler extends QuaterenBaseProxyHandler {
    private static Logger log = LogManager.getLogger(QuaterenParameterMetaDataHandler.class);

    public QuaterenParameterMetaDataHandler(Statement psInstance,
                    Object delegatee, Method delegateGeneratorMethod, Object[] delegateGeneratorArgs) {
        super(psInstance, delegatee, delegateGeneratorMethod, delegateGeneratorArgs);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // This runs before delegation, so the call is queued even when the delegate then throws.
        super.queueMethod(proxy, method, args);
        if (log.isTraceEnabled()) {
            log.trace("Delegating to the method, " + method.getName());
        }
        try {
            return method.invoke(this.delegatee, args);
        } catch (Exception e) {
            return DBFOExceptionHandler.handleConnectionDelegateException(e, this.delegatee, this.delegateGenaratorInstance, this.delegateGeneratorMethod, this.delegateGeneratorArgs, this.executedMethodQueue, this);
        }
    }
}
