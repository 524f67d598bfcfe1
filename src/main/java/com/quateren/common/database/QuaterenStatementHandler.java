/*
 * Proxy handler for a plain statement: each call is queued first. executeQuery, getResultSet and
 * getGeneratedKeys then get their result wrapped in a ResultSet proxy that keeps this handler as
 * parent, equals and hashCode are answered from the wrapped statement, and everything else
 * forwards directly. Any failure is handed to
 * DBFOExceptionHandler.handleConnectionDelegateException with the statement, its generator call
 * and the executed-method queue, and its result is returned. Unlike the prepared-statement
 * handler, this one has no metadata branches.
 */
package com.quateren.common.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuaterenStatementHandler extends QuaterenBaseProxyHandler {
    private static Logger log = LogManager.getLogger(QuaterenStatementHandler.class);

    public QuaterenStatementHandler(QuaterenConnection connectionInstance,
                                 Object delegatee, Method delegateGeneratorMethod,
                                 Object[] delegateGeneratorArgs) {
        super(connectionInstance, delegatee, delegateGeneratorMethod,
            delegateGeneratorArgs);
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
        // Runs for every call, including equals and hashCode, before the branch is picked.
        super.queueMethod(proxy, method, args);
        if (log.isTraceEnabled()) {
            log.trace("Delegating to the method, " + method.getName());
        }
        if (this.isResultSetReturningMethod(method.getName())) {
            ResultSet rs = null;
            try {
                rs = (ResultSet) method.invoke(this.delegatee, args);
            } catch (Exception e) {
                // Whatever the exception handler returns is cast to ResultSet, so it must be a
                // result set or null here.
                rs = (ResultSet) DBFOExceptionHandler.handleConnectionDelegateException(e,
                    this.delegatee, this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod, this.delegateGeneratorArgs,
                    this.executedMethodQueue, this);
            }
            // No current result set gives null, as the driver does.
            if (rs == null) {
                return null;
            }
            // The result set proxy's handler reports its own failures to
            // handleStatementDelegateException with this handler as parent.
            QuaterenResultSetHandler handler = new QuaterenResultSetHandler(this, rs);
            ClassLoader cl = this.getClass().getClassLoader();
            return Proxy.newProxyInstance(cl,
                new Class[] { ResultSet.class }, handler);
        } else if ("equals".equals(method.getName())) {
            // Equality holds only against another QuaterenStatementHandler proxy whose delegate is
            // equal. A prepared-statement proxy over the same object is not equal, because its
            // handler type differs.
            Object other = args[0];
            if (null == other || !(other instanceof Proxy)) {
                return false;
            }
            InvocationHandler otherHandler = Proxy.getInvocationHandler(other);
            if (!(otherHandler instanceof QuaterenStatementHandler)) {
                return false;
            }
            return ((QuaterenStatementHandler) otherHandler).delegatee.equals(delegatee);
        } else if ("hashCode".equals(method.getName())) {
            // Consistent with equals, which compares the wrapped statements, so any pair that
            // equals accepts shares a hash.
            return new Integer(delegatee.hashCode());
        } else {
            try {
                return method.invoke(this.delegatee, args);
            } catch (Exception e) {
                return DBFOExceptionHandler.handleConnectionDelegateException(e,
                    this.delegatee, this.delegateGenaratorInstance,
                    this.delegateGeneratorMethod, this.delegateGeneratorArgs,
                    this.executedMethodQueue, this);
            }
        }
    }

    /**
     * Same three exact names as the prepared-statement handler. Only the name is compared, so
     * every overload of executeQuery matches.
     */
    private boolean isResultSetReturningMethod(String methodName) {
        List rsMethods = new ArrayList();
        rsMethods.add("getGeneratedKeys");
        rsMethods.add("executeQuery");
        rsMethods.add("getResultSet");
        return rsMethods.contains(methodName);
    }
}
