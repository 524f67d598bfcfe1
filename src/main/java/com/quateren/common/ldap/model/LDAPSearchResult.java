/*
 * Stores search results as a table: attributes names the columns, and each inner list in users is
 * one row whose values follow that column order; returnCount is kept alongside. concat appends
 * another result's rows, convertToMap turns rows into name-to-value maps, and convertFromMap
 * builds rows from such maps.
 */
package com.quateren.common.ldap.model;

import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Model object containing the ldap search result
 */
public class LDAPSearchResult {

	/**
	 * Column names; position i names value i of every row.
	 */
	private List<String> attributes;
	private List<List<String>> users;
	/**
	 * Kept separately from users: concat adds to it, convertFromMap recomputes it, and clear
	 * leaves it unchanged.
	 */
	private int returnCount;
	static Logger log = LogManager.getLogger(LDAPSearchResult.class);

	/**
	 * @return the attributes
	 */
	public List<String> getAttributes() {
		return attributes;
	}
	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(List<String> attributes) {
		this.attributes = attributes;
	}
	/**
	 * @return the users
	 */
	public List<List<String>> getUsers() {
		return users;
	}
	/**
	 * @param users the users to set
	 */
	public void setUsers(List<List<String>> users) {
		this.users = users;
	}
	/**
	 * @return the returnCount
	 */
	public int getReturnCount() {
		return returnCount;
	}
	/**
	 * @param returnCount the returnCount to set
	 */
	public void setReturnCount(int returnCount) {
		this.returnCount = returnCount;
	}

	/**
	 * Null or empty incoming rows leave this result untouched. If this result has no columns yet,
	 * it adopts a copy of the incoming names. The check compares membership, not order. If an
	 * incoming name is missing here, it throws SEARCH_ATTRS_INVALID with the incoming names joined
	 * by '|'.
	 */
	public void concat(LDAPSearchResult newresult) throws LDAPException{
		List<String> attrs = newresult.getAttributes();
		List<List<String>> addedUsers = newresult.getUsers();
		if((addedUsers == null || addedUsers.size() == 0)) {
			log.debug("No users to be added from the new LDAPSearchResult");
			return;
		}
		if(this.attributes == null)  {
			this.attributes  = new ArrayList<String>();
			this.attributes.addAll(attrs);
		}
		if(this.users == null)
			this.users = new ArrayList<List<String>>();
		if(this.attributes.containsAll(attrs))  {
			log.debug("All the attributes are same for new LDAPSearchResult added");
			this.users.addAll(newresult.getUsers());
			// The count grows by the added rows rather than being recomputed, e.g. 3 existing plus
			// 2 new rows gives 5.
			returnCount += addedUsers.size();
			return ;
		}
		else{
			log.error("Inconsistent Attribute List in the SearchResults being concatenated");
			String[] args =  new String[1];
			args[0] = StringUtils.join(attrs, '|');
			throw new LDAPException(LDAPErrorList.SEARCH_ATTRS_INVALID,args);
		}
	}

	/**
	 * Pairs each row value with the column name at the same index, e.g. columns [cn, mail] and row
	 * [u1, x] give {cn=u1, mail=x}. Returns null when users is null and an empty list when it is
	 * empty. A row shorter than the column list throws IndexOutOfBoundsException.
	 */
	public List<HashMap<String,String>> convertToMap(){
		List<HashMap<String,String>> userMaps = new ArrayList<HashMap<String,String>>();
		if(this.users == null)
			return null;
		for(List<String> row : this.users) {
			String[] keys = this.attributes.toArray(new String[this.attributes.size()]);
			HashMap<String,String> userMap = new HashMap<String, String>();
			int idx = 0;
			for (String attr : keys){
				String value = row.get(idx);
				userMap.put(attr, value);
				idx++;
			}
			userMaps.add(userMap);
		}
		return userMaps;
	}

	/**
	 * Column names come from the first map; each row takes its values in that column order, null
	 * for a name its map lacks. Rows are appended to existing ones.
	 */
	public LDAPSearchResult convertFromMap(List<HashMap<String,String>> map){
		if (map != null && !map.isEmpty()) {
			HashMap<String,String> user = map.get(0);
			Set<String> attrs = user.keySet();
			String[] attrArray = attrs.toArray(new String[attrs.size()]);
			// Column order follows the first map's key iteration order, and this replaces any
			// earlier column list.
			this.attributes = Arrays.asList(attrArray);
			if(this.users == null)
				this.users = new ArrayList<List<String>>();
			for(HashMap<String, String> userMap : map) {
				List<String> row = new ArrayList<String>();
				for(String key : this.attributes) {
					String value = userMap.get(key);
					row.add(value);
				}
				this.users.add(row);
			}
		}
		// Recomputed from all rows, old and new; a null or empty input only refreshes the count.
		this.returnCount = (this.users == null) ? 0 : this.users.size();
		return this;
	}

	/**
	 * Empties the rows but keeps the columns and leaves returnCount unchanged.
	 */
	public void clear(){
		if(this.users != null) {
			this.users.clear();
		}
	}

	/**
	 * Reports the number of rows held, which can differ from returnCount.
	 */
	public String toString(){
		if(this.users!= null)
			return (" Result Size : " + this.users.size());
		else
			return (" Result Size : 0");
	}

}
