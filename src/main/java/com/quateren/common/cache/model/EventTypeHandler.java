/*
 * Converts CacheRefreshEvent.EventType values to and from their constant names for iBATIS SQL
 * maps, in the same way as the status handler: getResult matches a column string against the six
 * type names ignoring case, and setParameter writes the exact name of the given type.
 */
package com.quateren.common.cache.model;

import com.quateren.common.cache.model.CacheRefreshEvent.EventType;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;

public class EventTypeHandler implements TypeHandlerCallback {

    public Object getResult(ResultGetter getter) throws SQLException {
        // Null matches none of the six names, because equalsIgnoreCase(null) is false, so it
        // reaches the SQLException at the end.
        String type = getter.getString();
        if (EventType.SCOPE.name().equalsIgnoreCase(type)) {
        	return EventType.SCOPE;
        } else if (EventType.SCOPE_ALL.name().equalsIgnoreCase(type)) {
        	return EventType.SCOPE_ALL;
        } else if (EventType.SELECTED_ORG.name().equalsIgnoreCase(type)) {
        	return  EventType.SELECTED_ORG;
        } else if (EventType.SYSTEM.name().equalsIgnoreCase(type)) {
        	return  EventType.SYSTEM;
        } else if (EventType.SYSTEM_SCOPE.name().equalsIgnoreCase(type)) {
        	return  EventType.SYSTEM_SCOPE;
        } else if (EventType.SYSTEM_SCOPEALL.name().equalsIgnoreCase(type)) {
        	return  EventType.SYSTEM_SCOPEALL;
        } else {
            throw new SQLException("Unexpected value " + type + " found for event type.");        	
        }
    }

    /**
     * Each of the six types has a branch, so any non-null type writes its name; a null parameter
     * throws NullPointerException at type.equals.
     */
    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        EventType type = (EventType)parameter;
        if (type.equals(EventType.SCOPE)) {
            setter.setString(EventType.SCOPE.name());
        } else if (type.equals(EventType.SCOPE_ALL)) {
            setter.setString(EventType.SCOPE_ALL.name());
        } else if (type.equals(EventType.SELECTED_ORG)) {
            setter.setString(EventType.SELECTED_ORG.name());
        } else if (type.equals(EventType.SYSTEM)) {
            setter.setString(EventType.SYSTEM.name());
        } else if (type.equals(EventType.SYSTEM_SCOPE)) {
            setter.setString(EventType.SYSTEM_SCOPE.name());
        } else if (type.equals(EventType.SYSTEM_SCOPEALL)) {
            setter.setString(EventType.SYSTEM_SCOPEALL.name());
        }
    }

    /**
     * Hands back the text as given, without mapping it to an EventType.
     */
    public Object valueOf(String s) {
        return s;
    }

}
