/*
 * Proxy handler for a savepoint: it passes each call to queueMethod, then forwards it to the
 * wrapped savepoint. On any exception it returns the result of
 * DBFOExceptionHandler.handleConnectionDelegateException, given the savepoint, its generator call
 * and the executed-method queue.
 */
package com.quateren.common.database;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuaterenSavepointHandler extends QuaterenBaseProxyHandler {

    private static Logger log = LogManager.getLogger(QuaterenSavepointHandler.class);

    public QuaterenSavepointHandler (QuaterenConnection connectionDelegate,
                    Object delegatee, Method delegateGeneratorMethod, Object[] delegateGeneratorArgs) {
        super(connectionDelegate, delegatee, delegateGeneratorMethod, delegateGeneratorArgs);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Queuing happens before delegation, so it takes place even for a call that then fails.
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
