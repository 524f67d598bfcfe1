/*
 * Proxy handler for result set metadata that forwards each call to the wrapped object and clamps
 * negative scale, precision and display size results to zero. When the parent is a
 * QuaterenBaseProxyHandler, failures go to DBFOExceptionHandler.handleStatementDelegateException;
 * otherwise the driver's own exception is rethrown.
 */
package com.quateren.common.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When the parent is an QuaterenBaseProxyHandler, failures can be recovered. With any other
 * InvocationHandler as parent, exceptions are rethrown.
 */
public class QuaterenResultSetMetaDataHandler implements InvocationHandler {
    private static Logger log = LogManager.getLogger(QuaterenResultSetMetaDataHandler.class);
    Object delegatee;
    /**
     * Both constructors store into this Object field. Which failure path runs is therefore decided
     * by an instanceof check at call time, not by the constructor used.
     */
    Object parentProxyHandler;

    public QuaterenResultSetMetaDataHandler(QuaterenBaseProxyHandler parentProxyHandler,
                                         Object delegatee) {
        this.delegatee = delegatee;
        this.parentProxyHandler = parentProxyHandler;
    }

    public QuaterenResultSetMetaDataHandler(InvocationHandler parentProxyHandler,
                                         Object delegatee) {
        this.delegatee = delegatee;
        this.parentProxyHandler = parentProxyHandler;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
        if (log.isTraceEnabled()) {
            log.trace("Delegating to the method, " + method.getName());
        }

        try {
            if (isHandleSpecialMethod(method.getName())) {
                Integer scaleObj = (Integer) method.invoke(delegatee, args);
                // For example, a driver getScale of -1 is returned as 0, while 10 is returned
                // unchanged.
                scaleObj = scaleObj.intValue() < 0 ? new Integer(0) : scaleObj;
                return scaleObj;
            }
            return method.invoke(delegatee, args);
        } catch (Exception e) {
            try {
                if (this.parentProxyHandler instanceof QuaterenBaseProxyHandler) {
                    QuaterenBaseProxyHandler baseProxyHandler = (QuaterenBaseProxyHandler) parentProxyHandler;
                    return DBFOExceptionHandler.handleStatementDelegateException(e, baseProxyHandler);
                } else {
                    // There is no statement handler to recover through, so the exception is
                    // rethrown.
                    throw e;
                }
            } catch (InvocationTargetException ite) {
                // Reflection wraps driver errors in InvocationTargetException, and rethrowing e
                // lands here. The caller therefore sees the driver's SQLException itself rather
                // than the wrapper.
                throw ite.getCause();
            }
        }

    }

    /**
     * Matches only these three exact names. All three return int, which reflection boxes to
     * satisfy the Integer cast above.
     */
    private boolean isHandleSpecialMethod(String methodName) {
        List rsMethods = new ArrayList();
        rsMethods.add("getScale");
        rsMethods.add("getPrecision");
        rsMethods.add("getColumnDisplaySize");
        return rsMethods.contains(methodName);
    }
}
