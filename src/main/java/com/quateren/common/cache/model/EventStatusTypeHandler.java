/*
 * Converts CacheRefreshEvent.EventStatus values to and from their constant names for iBATIS SQL
 * maps: getResult reads a column string and returns the matching enum, and setParameter writes an
 * enum as its name. Reading accepts any letter case, so a stored 'success' still maps to SUCCESS,
 * while writing always emits the exact upper-case name.
 */
package com.quateren.common.cache.model;

import com.quateren.common.cache.model.CacheRefreshEvent.EventStatus;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;

public class EventStatusTypeHandler implements TypeHandlerCallback {

    public Object getResult(ResultGetter getter) throws SQLException {
    	// A null column value matches no branch, since equalsIgnoreCase(null) is false, and so
    	// ends in the SQLException below.
    	String status = getter.getString();
    	if (EventStatus.FAILED.name().equalsIgnoreCase(status)) {
    		return EventStatus.FAILED;
        } else if (EventStatus.IN_PROGRESS.name().equalsIgnoreCase(status)) {
        	return EventStatus.IN_PROGRESS;
        } else if (EventStatus.SUCCESS.name().equalsIgnoreCase(status)) {
        	return  EventStatus.SUCCESS;
        } else if (EventStatus.TIMEDOUT.name().equalsIgnoreCase(status)) {
        	return  EventStatus.TIMEDOUT;
        } else if (EventStatus.DONE.name().equalsIgnoreCase(status)) {
        	return  EventStatus.DONE;
        } else {
            // Any text outside the five status names, such as an empty string, fails the read
            // instead of yielding null.
            throw new SQLException("Unexpected value " + status + " found for event type.");        	
        }
    }

    /**
     * A null parameter fails at status.equals with NullPointerException.
     */
    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        EventStatus status = (EventStatus)parameter;
        if (status.equals(EventStatus.FAILED)) {
            setter.setString(EventStatus.FAILED.name());
        } else if (status.equals(EventStatus.IN_PROGRESS)) {
            setter.setString(EventStatus.IN_PROGRESS.name());
        } else if (status.equals(EventStatus.SUCCESS)) {
            setter.setString(EventStatus.SUCCESS.name());
        } else if (status.equals(EventStatus.TIMEDOUT)) {
            setter.setString(EventStatus.TIMEDOUT.name());
        } else if (status.equals(EventStatus.DONE)) {
            setter.setString(EventStatus.DONE.name());
        }
    }

    /**
     * Returns the text unchanged rather than an EventStatus.
     */
    public Object valueOf(String status) {
        return status;
    }

}
