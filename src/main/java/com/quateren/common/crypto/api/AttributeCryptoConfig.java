/*
 * Holds per-thread context that the crypto type handler reads while statements bind parameters and
 * read results: the mapped statement, the organization name, an organization object, a list of
 * encrypted columns and a crypto-required flag. Each ThreadLocal value is seen only by the thread
 * that set it. Setting any one of the statement, the name, the organization or the list to null
 * clears the other three, which serves as a reset point. The crypto flag is never cleared by those
 * setters.
 */
package com.quateren.common.crypto.api;

import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;

import java.util.List;

/**
 * Has the thread local parameters which the encryption type handler
 * requires.
 * 
 */
public class AttributeCryptoConfig {
    
    private static ThreadLocal <MappedStatement> mappedStatement = new ThreadLocal<MappedStatement>();
    private static ThreadLocal <String> orgName = new ThreadLocal<String>();
    private static ThreadLocal <Boolean> cryptoRequired = new ThreadLocal<Boolean>();
    private static ThreadLocal <Object> organization = new ThreadLocal<Object>();
    private static ThreadLocal<List <String>> encList = new ThreadLocal<List <String>>();
    
    public static Object getOrganization() {
        return organization.get();
    }
    public static void setOrganization(Object organization) {
        AttributeCryptoConfig.organization.set(organization);
        if(organization == null) {
        	mappedStatement.set(null);
        	encList.set(null);
        	orgName.set(null);
        }
    }
    
    
    /**
     * If the flag was never set on this thread, this returns true, so encryption is on by default.
     */
    public static boolean isCryptoRequired() {
        return cryptoRequired.get() != null ? cryptoRequired.get() : true;
    }
    
    public static void setCryptoRequired(boolean isCryptoRequired) {
        AttributeCryptoConfig.cryptoRequired.set(new Boolean(isCryptoRequired));
    }
    
    /**
     * Returned as Object, so callers must cast it back to MappedStatement.
     */
    public static Object getMappedStatement() {
        return mappedStatement.get();
    }
    
    public static void setMappedStatement(MappedStatement mappedStatement) {
        AttributeCryptoConfig.mappedStatement.set(mappedStatement);
        if(mappedStatement == null) {
            orgName.set(null);
            organization.set(null);
            encList.set(null);
        }
    }
    
    /**
     * Returned as Object although only a String can be stored; the handler casts it to String.
     */
    public static Object getOrgName() {
        return orgName.get();
    }
    
    public static void setOrgName(String orgName) {
        AttributeCryptoConfig.orgName.set(orgName);
        if(orgName == null) {
            mappedStatement.set(null);
            organization.set(null);
            encList.set(null);
        }
    }
    
    /**
     * Once set, a non-empty list takes precedence over the organization object when the handler
     * picks columns.
     */
    public static void setEncList(List<String> encList) {
        AttributeCryptoConfig.encList.set(encList);
        if(encList == null) {
            mappedStatement.set(null);
            organization.set(null);
            orgName.set(null);
        }
    }
    
    public static List<String> getEncList() {
        return encList.get();
    }

}
