/*
 * Proxy handler for a prepared statement that queues every call and then routes it by method name.
 * Result sets and result set metadata are wrapped in new proxies whose handlers keep this handler
 * as parent. Parameter metadata gets a handler whose parent is the raw statement. equals and
 * hashCode are answered from the wrapped statement, and all other calls forward directly. In every
 * branch, failures go to DBFOExceptionHandler.handleConnectionDelegateException with the
 * statement, its generator call and the queue, and its return value stands in for the driver's.
 */
package com.quateren.common.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuaterenPreparedStatementHandler extends QuaterenBaseProxyHandler {
    private static Logger log = LogManager.getLogger(QuaterenPreparedStatementHandler.class);

    public QuaterenPreparedStatementHandler(QuaterenConnection connectionInstance,
                                         Object delegatee, Method delegateGeneratorMethod,
                                         Object[] delegateGeneratorArgs) {
        super(connectionInstance, delegatee, delegateGeneratorMethod,
            delegateGeneratorArgs);
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
        // Every call, including equals and hashCode, is passed to queueMethod before any branch is
        // chosen.
        super.queueMethod(proxy, method, args);
        if (log.isTraceEnabled()) {
            log.trace("Delegating to the method, " + method.getName());
        }
        // executeQuery, getResultSet and getGeneratedKeys take this branch. The result, whether it
        // comes from the driver or from the exception handler, is wrapped in a ResultSet proxy
        // whose handler sends its own failures to handleStatementDelegateException with this
        // handler.
        if (this.isResultSetReturningMethod(method.getName())) {
            ResultSet rs = null;
            try {
                rs = (ResultSet) method.invoke(this.delegatee, args);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Exception occured while delegating to the method, " +
                        method.getName());
                }
                // The exception handler's return value is cast to ResultSet, so it must be a
                // result set or null for this branch to continue.
                rs = (ResultSet) DBFOExceptionHandler.handleConnectionDelegateException(e,
                    this.delegatee, this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod,
                    this.delegateGeneratorArgs,
                    this.executedMethodQueue, this);
            }
            // No current result set gives null, as the driver does.
            if (rs == null) {
                return null;
            }
            QuaterenResultSetHandler handler = new QuaterenResultSetHandler(this, rs);
            ClassLoader cl = this.getClass().getClassLoader();
            return Proxy.newProxyInstance(cl,
                new Class[] { ResultSet.class }, handler);
        } else if (method.getName().equals("getMetaData")) {
            ResultSetMetaData rsmd = null;
            try {
                rsmd = (ResultSetMetaData) method.invoke(this.delegatee, args);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Exception occured while delegating to the method, " +
                        method.getName());
                }
                rsmd = (ResultSetMetaData) DBFOExceptionHandler.handleConnectionDelegateException(e,
                    this.delegatee, this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod,
                    this.delegateGeneratorArgs,
                    this.executedMethodQueue, this);
            }
            // Metadata the driver cannot give before execution is null, as the driver returns it.
            if (rsmd == null) {
                return null;
            }
            // Here the metadata handler's parent is this handler, a QuaterenBaseProxyHandler, so
            // failures on the metadata go to handleStatementDelegateException instead of being
            // rethrown.
            QuaterenResultSetMetaDataHandler handler = new QuaterenResultSetMetaDataHandler(this,rsmd);
            ClassLoader cl = this.getClass().getClassLoader();
            return Proxy.newProxyInstance(cl,
                new Class[] { ResultSetMetaData.class }, handler);
        } else if (method.getName().equals("getParameterMetaData")) {
            ParameterMetaData pmd = null;
            try {
                pmd = (ParameterMetaData) method.invoke(this.delegatee, args);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Exception occured while delegating to the method, " +
                        method.getName());
                }
                pmd = (ParameterMetaData) DBFOExceptionHandler.handleConnectionDelegateException(e,
                    this.delegatee, this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod,
                    this.delegateGeneratorArgs,
                    this.executedMethodQueue, this);
            }
            // The parameter metadata handler takes the raw statement as its parent, and
            // getParameterMetaData with its arguments as its generator call.
            QuaterenParameterMetaDataHandler handler = new QuaterenParameterMetaDataHandler((Statement) this.delegatee,pmd, method, args);
            ClassLoader cl = this.getClass().getClassLoader();
            return Proxy.newProxyInstance(cl,
                new Class[] { ParameterMetaData.class }, handler);
        } else if ("equals".equals(method.getName())) {
            // Only another proxy whose handler is also a QuaterenPreparedStatementHandler can be
            // equal, and then only when the two wrapped statements are equal. null, a bare
            // statement or a QuaterenStatementHandler proxy all give false.
            Object other = args[0];
            if (null == other || !(other instanceof Proxy)) {
                return false;
            }
            InvocationHandler otherHandler = Proxy.getInvocationHandler(other);
            if (!(otherHandler instanceof QuaterenPreparedStatementHandler)) {
                return false;
            }
            return ((QuaterenPreparedStatementHandler) otherHandler).delegatee.equals(delegatee);
        } else if ("hashCode".equals(method.getName())) {
            // Uses the wrapped statement's hash, so two proxies that equals accepts also hash the
            // same.
            return new Integer(delegatee.hashCode());
        } else {
            try {
                return method.invoke(this.delegatee, args);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Exception occured while delegating to the method, " +
                        method.getName());
                }
                return DBFOExceptionHandler.handleConnectionDelegateException(e, this.delegatee,
                    this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod,
                    this.delegateGeneratorArgs,
                    this.executedMethodQueue,
                    this);
            }
        }
    }

    /**
     * Exact, case-sensitive match against three names. Overloads such as executeQuery(String)
     * match too, because only the name is checked.
     */
    private boolean isResultSetReturningMethod(String methodName) {
        List rsMethods = new ArrayList();
        rsMethods.add("getGeneratedKeys");
        rsMethods.add("executeQuery");
        rsMethods.add("getResultSet");
        return rsMethods.contains(methodName);
    }
}
