/*
 * Proxy handler for database metadata that forwards every call to the wrapped object without
 * calling queueMethod. On any failure it returns whatever
 * DBFOExceptionHandler.handleConnectionDelegateException gives back, passing it the delegate, its
 * generator call and the executed-method queue.
 */
package com.quateren.common.database;

import java.lang.reflect.Method;

public class QuaterenDatabaseMetaDataHandler extends QuaterenBaseProxyHandler {

    public QuaterenDatabaseMetaDataHandler(QuaterenConnection connectionDelegate,
                    Object delegatee, Method delegateGeneratorMethod, Object[] delegateGeneratorArgs) {
        super(connectionDelegate, delegatee, delegateGeneratorMethod, delegateGeneratorArgs);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(this.delegatee, args);
        } catch (Exception e) {
            return DBFOExceptionHandler.handleConnectionDelegateException(e, this.delegatee, this.delegateGenaratorInstance, this.delegateGeneratorMethod, this.delegateGeneratorArgs, this.executedMethodQueue, this);
        }
    }
}
