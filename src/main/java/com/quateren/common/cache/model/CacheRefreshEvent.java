package com.quateren.common.cache.model;

import com.quateren.common.api.ServerInstance;

import java.util.Date;
import java.util.List;

/**
 * Describes one cache refresh request aimed at a target server instance. The type is derived from
 * the flags unless it is set explicitly.
 */
public class CacheRefreshEvent implements Cloneable {
	
   /*
    * Type of cache refresh request event.
    * 1. SYSTEM - System Cache Refresh, no scoping
    * 2. SYSTEM_SCOPEALL - System Cache scoped to all organizations.
    * 3. SYSTEM_SCOPE - System Cache scoped to selected organization.
    * 4. SCOPE_ALL - Cache scoped to all organizations.
    * 5. SCOPE - Cache scoped to selected organization.
    * 6. SELECTED_ORG - Not a global operation
    */
   public enum EventType {
      SYSTEM, 
      SYSTEM_SCOPEALL, 
      SYSTEM_SCOPE, 
      SCOPE_ALL, 
      SCOPE, 
      SELECTED_ORG
   }
   
   /**
    * Persisted through EventStatusTypeHandler by enum name.
    */
   public enum EventStatus {
      IN_PROGRESS, 
      SUCCESS, 
      FAILED,
      TIMEDOUT,
      DONE;
   }
   
   String adminName;
   String plainAdminName;
   int adminInstanceId;
   
   EventType type;
   
   String requestId;
   String resourcepackName;
   
   // Flag for system configuration cache refresh
   boolean isSystemConfigCacheRefresh;
   
   // Flag for organization cache refresh
   boolean isOrganziationCacheRefresh;
   
   // Flag for a global cache refresh
   boolean isGlobalOperation;
   
   // Flag to determine if scopable data is to be refreshed
   // for all organizations or for a specified organization
   boolean isScopeAll;
   
   // Organization name used with scopable data cache refresh.
   String orgName;
   // List of organization names that need to be refreshed.
   List<String> orgs;
   
   // Target server instance for the request.
   ServerInstance serverInstance;
   
   // Cache refresh event instance status
   EventStatus status;
   
   // Time stamp of cache refresh event.
   Date timestamp;
	
   /**
    * Field-by-field copy from Object.clone, so orgs, timestamp and serverInstance are shared with
    * the original rather than duplicated. The catch branch cannot run because the class implements
    * Cloneable.
    */
   public CacheRefreshEvent copy() {
		try{
			return (CacheRefreshEvent) super.clone();
		} catch (CloneNotSupportedException e){
			return null;
		}
	}
   
   /**
    * Target server details are appended only when serverInstance is set. Admin names, orgs and
    * status never appear here.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("RequestId(" + requestId + "), ");
      sb.append("Source Admin InstanceId(" + adminInstanceId + "), ");
      sb.append("Product(" + resourcepackName +"), ");
      if (serverInstance != null) {
         sb.append("Target Server InstanceId(" + serverInstance.getInstanceId() +"), ");
         sb.append("Target Server Instance Name(" + serverInstance.getInstanceName() +"), ");
         sb.append("Target Server Host Address(" + serverInstance.getHostName() +") ");
      }
      return sb.toString();
   }

	public int getAdminInstanceId() {
		return adminInstanceId;
	}   
	
	public String getPlainAdminName() {
		return plainAdminName;
	}

	public void setPlainAdminName(String plainAdminName) {
		this.plainAdminName = plainAdminName;
	}

	public void setAdminInstanceId(int adminInstanceId) {
		this.adminInstanceId = adminInstanceId;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public boolean isOrganziationCacheRefresh() {
		return isOrganziationCacheRefresh;
	}

	public void setOrganziationCacheRefresh(boolean isOrganziationCacheRefresh) {
		this.isOrganziationCacheRefresh = isOrganziationCacheRefresh;
	}

	public boolean isScopeAll() {
		return isScopeAll;
	}

	public void setScopeAll(boolean isScopeAll) {
		this.isScopeAll = isScopeAll;
	}

	public boolean isSystemConfigCacheRefresh() {
		return isSystemConfigCacheRefresh;
	}

	public void setSystemConfigCacheRefresh(boolean isSystemConfigCacheRefresh) {
		this.isSystemConfigCacheRefresh = isSystemConfigCacheRefresh;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public List<String> getOrgs() {
		return orgs;
	}

	public void setOrgs(List<String> orgs) {
		this.orgs = orgs;
	}

	// Getters and Setters
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getResourcepackName() {
		return resourcepackName;
	}

	public void setResourcepackName(String resourcepackName) {
		this.resourcepackName = resourcepackName;
	}

	public ServerInstance getServerInstance() {
		return serverInstance;
	}

	public void setServerInstance(ServerInstance serverInstance) {
		this.serverInstance = serverInstance;
	}

	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}

	/**
	 * The derived type is stored in the field on the first call. Flags changed afterwards have no
	 * effect unless setType(null) is called first.
	 */
	public EventType getType() {
		if (type == null) {
			type = getCalculatedType();
		}
		return type;
	}
	
	/**
	 * Also assigns the type field as it goes. isGlobalOperation is checked first, so a non-global
	 * event is always SELECTED_ORG whatever the other flags hold. Example: global, both refresh
	 * flags set and isScopeAll false gives SYSTEM_SCOPE.
	 */
	private EventType getCalculatedType() {
		if (isGlobalOperation) {
			if (isSystemConfigCacheRefresh && isOrganziationCacheRefresh) {
				if (isScopeAll) {
					// All -> All
					type = EventType.SYSTEM_SCOPEALL;
				} else {
					// All -> Selected
					type = EventType.SYSTEM_SCOPE;
				}
			} else if (isSystemConfigCacheRefresh && !isOrganziationCacheRefresh) {
				// None -> None
				type = EventType.SYSTEM;
			} else if (!isSystemConfigCacheRefresh && isOrganziationCacheRefresh) {
				// None -> All/Selected
				if (isScopeAll) {
					// None -> All
					type = EventType.SCOPE_ALL;
				} else {
					// None -> Selected
					type = EventType.SCOPE;
				}
			}
		} else {
			type = EventType.SELECTED_ORG;
		}
		
		return type;
	}

	/**
	 * A value set here takes precedence over the flags in getType.
	 */
	public void setType(EventType type) {
		this.type = type;
	}

	public boolean isGlobalOperation() {
		return isGlobalOperation;
	}

	public void setGlobalOperation(boolean isGlobalOperation) {
		this.isGlobalOperation = isGlobalOperation;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
}
