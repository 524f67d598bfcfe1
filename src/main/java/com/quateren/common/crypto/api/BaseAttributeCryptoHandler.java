/*
 * Base for an iBATIS type handler that encrypts chosen column values on the way into a statement
 * and decrypts them on the way out, passing all other values through unchanged. Both directions
 * read the per-thread context in AttributeCryptoConfig, which must be filled in before the
 * statement runs. Whether a column is chosen is decided by one of the abstract isChosenAttribute
 * overloads, picked by what the context holds. Subclasses supply the getCipherText and
 * getPlainText transforms, which are keyed by organization name. Crypto failures surface as
 * SQLException, with the original exception as the cause.
 */
package com.quateren.common.crypto.api;

import com.quateren.common.crypto.QuaterenCryptoException;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.ibatis.sqlmap.engine.mapping.parameter.ParameterMap;
import com.ibatis.sqlmap.engine.mapping.parameter.ParameterMapping;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAttributeCryptoHandler implements TypeHandlerCallback {

    /**
     * This overload receives the organization name when no organization object is set, because a
     * String argument resolves to it rather than to the Object one.
     */
    public abstract boolean isChosenAttribute(String colName,String funcCalled) throws QuaterenCryptoException;
    public abstract boolean isChosenAttribute(String colName,List<String> encList) throws QuaterenCryptoException;
    public abstract boolean isChosenAttribute(String colName,Object organization) throws QuaterenCryptoException;
    
    public abstract Object getCipherText(Object obj,String orgIdentifier) throws QuaterenCryptoException;
    public abstract Object getPlainText(Object obj,String orgIdentifier) throws QuaterenCryptoException;

    public void setParameter(ParameterSetter psSetter, Object param) throws SQLException {

            // Null values are bound as they are and never reach the cipher.
            if(param == null) {
            	psSetter.setObject(param);
            	return;
            }
            
            // Blank strings are also bound unencrypted, so empty input stays empty.
            if(param instanceof String) {
            	String paramStr = (String)param;
            	if(paramStr.trim().length() == 0) {
            		psSetter.setObject(param);
            		return;
            	}            	
            }
            
            MappedStatement ms  = (MappedStatement)AttributeCryptoConfig.getMappedStatement();
            String orgName = (String)AttributeCryptoConfig.getOrgName();
            boolean isCryptoRequired = AttributeCryptoConfig.isCryptoRequired();
            
            // Encryption is skipped when this thread turned it off, or when there is no mapped
            // statement or the org name is blank, because both the column lookup and the key
            // choice depend on them.
            if(!isCryptoRequired || ms == null || StringUtils.isBlank(orgName)) {
                psSetter.setObject(param);                
                return;
            }
            
            ParameterMap pm = ms.getParameterMap();
            ParameterMapping [] pms = pm.getParameterMappings();
            
            // JDBC parameter indexes start at 1 while the mappings array starts at 0, so the third
            // placeholder reads pms[2]. The property name, upper-cased, serves as the column name;
            // for example, ssn becomes SSN.
            int pIndex = psSetter.getParameterIndex();
            
            ParameterMapping pmi = pms[pIndex -1];
            String propName = pmi.getPropertyName();
            
            String colName  =  propName.toUpperCase();
                       
            try {
                boolean chosenAttribute = false; 
               
                // With no organization object, the org name decides; otherwise a non-empty
                // encryption list is used before the organization object.
                if(AttributeCryptoConfig.getOrganization() == null)
                    chosenAttribute = isChosenAttribute(colName, orgName);
                else if(AttributeCryptoConfig.getEncList() != null && AttributeCryptoConfig.getEncList().size() > 0)
                    chosenAttribute = isChosenAttribute(colName, AttributeCryptoConfig.getEncList());
                else
                    chosenAttribute = isChosenAttribute(colName, AttributeCryptoConfig.getOrganization());
                
                if(chosenAttribute) 
                    psSetter.setObject(getCipherText(param, orgName));
                else
                    psSetter.setObject(param);
            	
            } catch (QuaterenCryptoException e) {
                // Wrapped because this method may only throw SQLException; initCause keeps the
                // crypto error reachable.
                SQLException ex = new SQLException(e.getMessage());
                ex.initCause(e);
                throw(ex);
            } 
    }
    
    public Object getResult(ResultGetter rsGetter) throws SQLException {
        
        Object value = null;
        try {
            // Here only a null org name turns decryption off; the crypto flag and the mapped
            // statement are not checked, and a blank non-null name still goes ahead.
            String orgName = (String)AttributeCryptoConfig.getOrgName();		        	
            
            if(orgName == null)
            {
                return rsGetter.getObject();
            }
            
            value = rsGetter.getObject();
            // Null values and blank strings are returned as they are, matching how setParameter
            // left them unencrypted.
            if(value == null)
            {
                return value;
            }
            if(value instanceof String) 
            {
                String valueStr = (String)value;
                if(valueStr.trim().length() == 0) 
                {
                    return value;
                }
            }
                
            
            // The name comes from the result column and is not upper-cased, so isChosenAttribute
            // implementations see it in the case reported by the result set.
            String colName = rsGetter.getColumnName();
            boolean chosenAttribute = false;
            
            
            if(AttributeCryptoConfig.getOrganization() == null)
                chosenAttribute = isChosenAttribute(colName, orgName);
            else if(AttributeCryptoConfig.getEncList() != null && AttributeCryptoConfig.getEncList().size() > 0)
                chosenAttribute = isChosenAttribute(colName, AttributeCryptoConfig.getEncList());
            else
                chosenAttribute = isChosenAttribute(colName, AttributeCryptoConfig.getOrganization());
            
            
            if(!chosenAttribute) 
            {                
                return value;
            }
           
            return getPlainText(value, orgName);
        } catch (QuaterenCryptoException e) {
            SQLException ex = new SQLException(e.getMessage());
            ex.initCause(e);
            throw(ex);
        } catch (Exception e) {
            SQLException ex = new SQLException(e.getMessage());
            ex.initCause(e); 
            throw (ex);
        }
    }
       
    
    
    /**
     * Values built from a string are returned unchanged, without decryption.
     */
    public Object valueOf(String param) {
        return param;
    }    
}
