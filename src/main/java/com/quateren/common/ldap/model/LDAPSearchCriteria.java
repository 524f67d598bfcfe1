package com.quateren.common.ldap.model;

import com.quateren.common.ldap.api.LDAPErrorList;
import com.quateren.common.ldap.api.LDAPException;
import com.quateren.common.ldap.utils.AbstractToken;
import com.quateren.common.ldap.utils.Expression;
import com.quateren.common.ldap.utils.LogicalOperatorToken;
import com.quateren.common.ldap.utils.ParseException;
import com.quateren.common.ldap.utils.Tokenizer;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Implements methods for getting/setting the search conditions 
 *  for the LDAP query and also contains method to convert from user search format 
 *  to LDAP search format. 
 *  
 */
public class LDAPSearchCriteria {
	
	private int searchLimitCount;
	private String userSearchString;
	private String ldapSearchString;
	private List<AbstractToken> tokens;	
	private Map<String,String> ldapAttrMap;
	private List<LDAPUserStatus> statusList;
	private String statusAttribute;
	
	private static Logger log = LogManager.getLogger(LDAPSearchCriteria.class);
	
	public LDAPSearchCriteria(){}
	
	public LDAPSearchCriteria(Map<String, String> attrMap, String statusAttribute){
		ldapAttrMap = attrMap;
		this.statusAttribute = statusAttribute;
	}
	
	public String getLdapSearchString() {
		return ldapSearchString;
	}
	public void setLdapSearchString(String ldapSearchString) {
		this.ldapSearchString = ldapSearchString;
	}
	public String getUserSearchString() {
		return userSearchString;
	}
	public void setUserSearchString(String searchString) throws LDAPException{
		this.userSearchString = searchString;
		this.convertToLDAP(searchString);
	}
	
	public int getSearchLimitCount() {
		return searchLimitCount;
	}
	public void setSearchLimitCount(int searchLimitCount) {
		this.searchLimitCount = searchLimitCount;
	}
	
	public Map<String, String> getLdapAttrMap() {
		return ldapAttrMap;
	}
	public void setLdapAttrMap(Map<String, String> ldapAttrMap) {
		this.ldapAttrMap = ldapAttrMap;
	}	
	
	public List<LDAPUserStatus> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<LDAPUserStatus> statusList) {
		this.statusList = statusList;
	}		
	
	public String getStatusAttribute() {
		return statusAttribute;
	}

	public void setStatusAttribute(String statusAttribute) {
		this.statusAttribute = statusAttribute;
	}

	public void convertToLDAP(String searchExp) throws ParseException
	{
		log.trace("Enter [convertToLDAP]");
		log.debug("Base SearchExp = "+searchExp);
		Tokenizer tokenizer = new Tokenizer();
		tokens = tokenizer.getTokens(searchExp);
		Stack<AbstractToken> prefixstack = new Stack<AbstractToken>();
		AbstractToken pendingOperator = null;
		boolean logicalOperatorPop = false;
		for(AbstractToken tok : tokens)
		{
			log.debug(tok.toString());
			if(tok instanceof Expression)
			{
				prefixstack.push(tok);
				if(logicalOperatorPop)
				{
					prefixstack.push(pendingOperator);
					pendingOperator = null;
					logicalOperatorPop = false;
				}
			}
			else if (tok instanceof LogicalOperatorToken)
			{
				pendingOperator = tok;
				logicalOperatorPop = true;
			}
				

		}
		ldapSearchString = bracePadding(prefixstack);
		log.debug("LDAP SearchExp = "+ldapSearchString);
		log.trace("Exit [convertToLDAP]");
	}

	
	private String bracePadding(Stack<AbstractToken> stack) throws ParseException
	{
		log.trace("Enter [bracePadding]");
		String searchString = "";
		for(AbstractToken token: stack )
		{
			String tokenString = token.toString();
			log.debug("Token = "+tokenString);
			if (token instanceof Expression)
			{
				String operator = ((Expression)token).getOperator();
				String attribute = ((Expression)token).getAttribute();
				String value = ((Expression)token).getValue();
				log.debug("Expression ["+attribute+operator+value+"]");
				if(! ldapAttrMap.containsKey(attribute))
				{
					String[] args =  new String[1];
					args[0]= attribute;
					throw new ParseException(LDAPErrorList.SEARCH_ATTRS_INVALID, args);
				}
				String ldapKey = ldapAttrMap.get(attribute);
				if(operator.indexOf("LIKE")!=-1)
				{
					tokenString = ldapKey +"="+escapeFilterValue(value);
				}
				if(operator.indexOf("NOT LIKE")!=-1)
				{
					tokenString = "!(" + ldapKey +"="+escapeFilterValue(value) + ")";
				}
				searchString ="("+tokenString+")" +searchString;
			}
			if( token instanceof LogicalOperatorToken)
			{
				String operator = ((LogicalOperatorToken) token).getOperator();
				log.debug("LogicalOperator ["+operator+"]");
				if("AND".equals(operator))
					operator= "&";
				if("OR".equals(operator))
					operator= "|";
				searchString="("+operator+searchString+")";
			}
		}
		log.trace("Exit [bracePadding]");
		return searchString;
	}

	/*
	 * Escapes the characters that have a special meaning in an LDAP filter
	 * value (RFC 4515), keeping '*' as the wildcard of LIKE expressions.
	 */
	private static String escapeFilterValue(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "[\n\tLDAP search {"+ldapSearchString+"}\n\t USER search {"+userSearchString+"}\n\t Attribute MAP {"+ldapAttrMap+"}\n\t Search Limit {"+searchLimitCount+"}\n]";
		
	}

}
