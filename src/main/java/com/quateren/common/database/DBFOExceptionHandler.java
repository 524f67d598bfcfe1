package com.quateren.common.database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler class to handle different executions accordingly to catch the relevant exception generated due to any SQLException(like invalid connection) at any time range of the service
 *
 */
public class DBFOExceptionHandler {

    private static Logger log =  LogManager.getLogger(DBFOExceptionHandler.class);

    /**
     * This method deals with the exceptions like invalid connection which can exist during life time of TCP session, or when a new method is invoked on an already opened connection.
     * Invalid connections are handled by checking the connection and switching the data source within the QuaterenConnection object and calling the proxy which invokes the 
     * proxy on a new delegatee which synchronizes its delegatee state(which remains in same session), with the invalid delegatee.
     * 
     * @param e {@link Exception} However we are interested only in SQLExceptions to process our logic. However any other exceptions are just thrown back.
     * @param delegatee {@link Object} Delegatee instance
     * @param delegateGeneratorInstance {@link Object} This stores the QuaterenConnection instance
     * @param delegateGeneratorMethod {@link Method} Method to call to get a new logical handle(Connection/Statement/ResultSet) from QuaterenConnection for future executions
     * @param delegateGeneratorArgs {@link Object[]} Arguments for the delegate generator method
     * @param executedMethodQueue {@link List} Computed list of methods that have till now executed on the same delegatee.
     * This queue would later be executed on the new delegatee to synchronize the old and new delegatee's logically
     * @param proxyHandler {@link QuaterenBaseProxyHandler} Current proxy instance
     * @return {@link Object} The object generally is the return value of the recent invoked method
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws Throwable
     */
    public static Object handleConnectionDelegateException(Exception e, Object delegatee, Object delegateGeneratorInstance, Method delegateGeneratorMethod, Object[] delegateGeneratorArgs, List executedMethodQueue, QuaterenBaseProxyHandler proxyHandler) throws SQLException, IllegalAccessException, InvocationTargetException, Throwable {
        // Only the cause is checked because a reflective invoke wraps the driver's SQLException in
        // InvocationTargetException. An SQLException passed directly as e is not unwrapped and is
        // rethrown unchanged.
        if(e.getCause() instanceof SQLException) {
            SQLException se = (SQLException)e.getCause();
            // The switch must happen before the generator runs, so that the new handle is built on
            // the data source chosen here and not on the failed one.
            DBFOUtil.checkAndSwitchDataSource((QuaterenConnection)delegateGeneratorInstance, se);
            log.debug("Constructing a new DBFO delegatee on the fail over connection by invoking the delegate generator method, " + delegateGeneratorMethod.getName());
            // The generator returns a proxy. The real delegatee must be read from that proxy's
            // invocation handler.
            Object newProxyOnDelegate = delegateGeneratorMethod.invoke(delegateGeneratorInstance, delegateGeneratorArgs);
            QuaterenBaseProxyHandler handler = (QuaterenBaseProxyHandler)Proxy.getInvocationHandler(newProxyOnDelegate);
            Object dbfoDelegatee = handler.getDelegatee();
            log.debug("Setting the reference of old delegatee to new DBFO delegatee reference");
            // After this, later calls through the caller's proxy reach the new delegatee, while
            // the old delegatee is simply dropped.
            proxyHandler.delegatee = dbfoDelegatee;
            // The result is whatever the last replayed call returned. An empty queue gives null.
            return synchronizeObjectStates(newProxyOnDelegate, executedMethodQueue);
        }
        else {
             throw e;    
        }
    }    
    
    /**
     * After finding a healthy connection to work on in case of an invalid connection, the new data source is set in the QuaterenConnection object.
     * This method just invokes all the methods that have been executed successfully on the old delegatees behind proxies on new proxy delegatees 
     * for synchronizing the states of old and new delegates.
     * 
     * @param newProxyOnDelegate {@link Object} new proxy delegatee on which the executions take place.
     * @param executedMethodQueue {@link List} List of MethodArgEntity objects which consist of method object and its arguments 
     * which encapsulation information whose invocation for the executed methods(on old delegatee) on the new delegatee makes them
     * logically synchronized
     * @return {@link Object} The return object of the most recently executed method.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private static Object synchronizeObjectStates(Object newProxyOnDelegate, List executedMethodQueue) throws IllegalAccessException, InvocationTargetException {
        
        log.debug("Synchronizing the new delegatee and the old delegatee states by executing the method stack on the new delegatee");
        Object synchronizedObject = null;
        // Methods are replayed in list order. If one of them throws, it surfaces as
        // InvocationTargetException and the remaining entries are not replayed, so the new
        // delegatee is left partly synchronized.
        for(ListIterator it = executedMethodQueue.listIterator(); it.hasNext(); ) {
            MethodArgEntity entity = (MethodArgEntity)it.next();
            Method method = entity.getMethod();
            Object args[] = entity.getArgs();
            log.debug("Invoking method, " + method.getName() + " on new proxy delegatee");
            synchronizedObject = method.invoke(newProxyOnDelegate, args);
        }
        return synchronizedObject;
        
    }
    
    /**
     * This method handles all the invalid connections which might be stale from the connection pool.
     * If the cause is an SQLException, the data source of the QuaterenConnection held by the parent proxy
     * (the top most object in the hierarchical proxy group) is checked and switched if required.
     * The exception is always thrown back, so the caller can retry on the newer SQL object.
     * 
     * @param e {@link Exception} However we are interested only in SQLExceptions to process our logic. However any other exceptions are just thrown back.
     * @param parentProxyHandler {@link QuaterenBaseProxyHandler} Reference to the top most proxy in the hierarchical proxy group. Generally QuaterenConnection instance
     * @return Never returns normally; the given exception is always thrown.
     * @throws Exception
     */
    public static Object handleStatementDelegateException(Exception e, QuaterenBaseProxyHandler parentProxyHandler) throws Exception {
        // Non-SQL causes skip the switch but are still rethrown below. The cast assumes the parent
        // handler's generator instance is an QuaterenConnection.
        if(e.getCause() instanceof SQLException) {
            SQLException se = (SQLException)e.getCause();
            //parent proxy handler will be QuaterenConnection
            QuaterenConnection quaterenConn = (QuaterenConnection)parentProxyHandler.delegateGenaratorInstance;
            DBFOUtil.checkAndSwitchDataSource(quaterenConn, se);    
        }
        // The exception is rethrown even after a successful switch. Retrying on a fresh handle is
        // left to the caller.
        throw e;
    }
}
