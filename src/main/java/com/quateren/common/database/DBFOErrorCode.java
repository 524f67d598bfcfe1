package com.quateren.common.database;

/**
 * One row of ARCMNDBERRORCODES: a database error code and / or state, its type and the failover
 * action it calls for.
 */
public class DBFOErrorCode {

	private int errorCode;
	private String errorState;
	private int dbErrorCodeType;
	private int dbErrorCodeAction;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorState() {
		return errorState;
	}

	public void setErrorState(String errorState) {
		this.errorState = errorState;
	}

	public int getDbErrorCodeType() {
		return dbErrorCodeType;
	}

	public void setDbErrorCodeType(int dbErrorCodeType) {
		this.dbErrorCodeType = dbErrorCodeType;
	}

	public int getDbErrorCodeAction() {
		return dbErrorCodeAction;
	}

	public void setDbErrorCodeAction(int dbErrorCodeAction) {
		this.dbErrorCodeAction = dbErrorCodeAction;
	}
}
