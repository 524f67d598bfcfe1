package com.quateren.common.database;

import java.lang.reflect.Method;

/**
 * A method invoked on a proxied JDBC object together with its arguments, kept so the call can be
 * replayed on another database after a failover.
 */
public class MethodArgEntity {

	private final Method method;
	private final Object[] args;

	public MethodArgEntity(Method method, Object[] args) {
		this.method = method;
		this.args = args;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}
}
