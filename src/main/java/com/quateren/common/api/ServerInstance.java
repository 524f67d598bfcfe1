/*
 * A mutable bean for one registered server instance. The two-argument constructor sets only the
 * identifying pair, instance id and server type, and leaves the name, host and both dates null
 * until their setters run. toString prints the four string fields and leaves out the creation and
 * modification dates.
 */
package com.quateren.common.api;

import java.util.Date;

/**
 * A server instance registered in the database, identified by its instance id together with its
 * server type.
 */
public class ServerInstance {

	private String instanceId;
	private String instanceName;
	private String hostName;
	private String serverType;
	private Date creationDate;
	private Date modifiedDate;

	/**
	 * Leaves every field null; values come only through the setters.
	 */
	public ServerInstance() {
	}

	public ServerInstance(String instanceId, String serverType) {
		this.instanceId = instanceId;
		this.serverType = serverType;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String toString() {
		return "ServerInstance[InstanceId=" + instanceId + ", InstanceName=" + instanceName + ", HostName="
				+ hostName + ", ServerType=" + serverType + "]";
	}
}
