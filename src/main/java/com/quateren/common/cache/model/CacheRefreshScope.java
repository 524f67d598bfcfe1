/*
 * Plain holder for a request id, an organization name and two untyped lists of organizations and
 * request ids; each setter stores the list reference it is given, so later changes by the caller
 * show through the getter.
 */
package com.quateren.common.cache.model;

import java.util.List;

public class CacheRefreshScope {

	
	String requestId;
	
	String orgName;
	
	/**
	 * Raw List, so the element type is not checked on either side.
	 */
	List organizations;
	
	@SuppressWarnings("rawtypes")
	List requestIds;

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public List getOrganizations() {
		return organizations;
	}

	public void setOrganizations(List organizations) {
		this.organizations = organizations;
	}

	@SuppressWarnings("rawtypes")
	public List getRequestIds() {
		return requestIds;
	}

	@SuppressWarnings("rawtypes")
	public void setRequestIds(List requestIds) {
		this.requestIds = requestIds;
	}
	
}
