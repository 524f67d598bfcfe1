/*
 * Orders CacheRefreshObject entries by a fixed cache sequence, the declaration order of the
 * CacheOrder enum, so caches can be refreshed in that order. Names are mapped to enum constants
 * after replacing dots with underscores, and a name with no matching constant raises
 * QuaterenCommonException from getCacheOrder, which compare catches before falling back to ranking
 * by ordinal.
 */
package com.quateren.common.cache;

import com.quateren.common.api.QuaterenCommonException;
import com.quateren.common.api.CommonErrorCode;
import com.quateren.common.cache.model.CacheRefreshObject;

import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class is used for comparing cache names and for defining the order of caches in cache refresh. 
 *
 */
public class ListenerComparator implements Comparator{

    private static Logger logger = LogManager.getLogger(ListenerComparator.class);
    /**
     * Ordinal position is the sort key, so inserting or reordering constants changes refresh
     * order; AAC_AccountType (ordinal 5) sorts before UDS_OrganizationCache (ordinal 9).
     */
    private enum CacheOrder{
        CMN_OrgConfigCache, CMN_CommonConfigCache, CMN_KeyConfigCache, UDS_ConfigurationCache, 
        UDS_CalloutConfigCache, AAC_AccountType, UDS_ResourceScopeCache, UDS_InternalCalloutConfig,
        UDS_ContactTypeCache, UDS_OrganizationCache, AAC_RoleCache, AAC_AdminConfigCache
    };
    
    /**
     * Both arguments must be CacheRefreshObject; if either name is unknown, the error is logged
     * and unknown names sort after every known one, equal among themselves.
     */
    public int compare(Object o1, Object o2) {

        CacheRefreshObject cro1 = (CacheRefreshObject)o1;
        CacheRefreshObject cro2 = (CacheRefreshObject)o2;
            try{
               return compareCacheOrder(cro1.getCacheName(), cro2.getCacheName());
            }catch(QuaterenCommonException e){
                logger.error("Error while sorting the cache refresh listeners, " + e.getMessage());
                // values().length is 12, one past the last ordinal 11, so an unknown name ranks
                // above every known one; a known AAC_AccountType against an unknown name gives 5 -
                // 12 = -7.
                int rank1 = CacheOrder.values().length, rank2 = rank1;
                try { rank1 = getCacheOrder(cro1.getCacheName()).ordinal(); } catch (QuaterenCommonException e1) { }
                try { rank2 = getCacheOrder(cro2.getCacheName()).ordinal(); } catch (QuaterenCommonException e2) { }
                return rank1 - rank2;
            }              
     }
    
    
    private CacheOrder getCacheOrder(String cacheName) throws QuaterenCommonException{
        // Dots become underscores so a name like CMN.OrgConfigCache matches its constant; null
        // becomes the empty string, which matches no constant and so raises the exception below.
        cacheName = (cacheName!=null)?cacheName.replaceAll("[.]", "_"):""; 
        CacheOrder order;
        try{
            // valueOf needs an exact, case-sensitive match and throws IllegalArgumentException
            // otherwise, which is turned into QuaterenCommonException below.
            order = CacheOrder.valueOf(cacheName);
        }catch(IllegalArgumentException e){
            order = null;
        }
        
        if(order == null){
            throw new QuaterenCommonException(CommonErrorCode.UNKNOWN_CACHE_MODULE, new String[]{cacheName});
        }  
        return order;
    }
    
    
    private int compareCacheOrder(String cn1, String cn2) throws QuaterenCommonException{       
        CacheOrder co1 = getCacheOrder(cn1);
        CacheOrder co2 = getCacheOrder(cn2);
        // Enum compareTo compares ordinals, giving a negative result when cn1 comes earlier in
        // CacheOrder.
        return co1.compareTo(co2);
    }
}
