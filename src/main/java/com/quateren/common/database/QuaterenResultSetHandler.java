package com.quateren.common.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSetMetaData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Does not extend QuaterenBaseProxyHandler and does not queue calls. Failures are recovered through
 * the parent statement handler instead.
 */
public class QuaterenResultSetHandler implements InvocationHandler {
    private static Logger log = LogManager.getLogger(QuaterenResultSetHandler.class);
    Object delegatee;
    QuaterenBaseProxyHandler parentProxyHandler;

    public QuaterenResultSetHandler(QuaterenBaseProxyHandler parentProxyHandler,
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
            if (method.getName().equals("getMetaData")) {
                ResultSetMetaData rsmd = (ResultSetMetaData) method.invoke(this.delegatee, args);
                // This handler becomes the parent of the metadata proxy. Because it is not an
                // QuaterenBaseProxyHandler, failures there are rethrown rather than recovered.
                QuaterenResultSetMetaDataHandler handler = new QuaterenResultSetMetaDataHandler(this,
                    rsmd);
                ClassLoader cl = this.getClass().getClassLoader();
                return Proxy.newProxyInstance(cl,
                    new Class[] { ResultSetMetaData.class }, handler);
            } else {
                return method.invoke(this.delegatee, args);
            }
        } catch (Exception e) {
            try {
                return DBFOExceptionHandler.handleStatementDelegateException(e, this.parentProxyHandler);
            } catch (InvocationTargetException ite) {
                // The reflective wrapper is stripped, so the caller sees the underlying cause.
                throw ite.getCause();
            }
        }
    }
}
