package com.quateren.common.ldap.api;

import com.quateren.common.ldap.model.LDAPUserStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPCommonUtil {
	
	static Logger log;
	static {
		log = LogManager.getLogger(LDAPCommonUtil.class);
	}
	
	/**
	 * Example: 514 (0x202) has hex digits 2,0,2, so it is INACTIVE. 515 (0x203) has digit 0 equal
	 * to 3, so it counts as ACTIVE.
	 */
	public static LDAPUserStatus getLdapStatus(int _userAccountControl){
		log.trace("getLdapStatus");
		int  bits[]  = new int[32]; //user-account-control is a 32 bit integer. 
		int p = _userAccountControl;
		int a,k=0;
		LDAPUserStatus st=null;
		
		while(p != 0)
		{
			a = p&1;  //get the last bit of p
			bits[k]= a;
			k++;
			// The unsigned shift ends the loop within 32 steps even for negative input, which
			// matches the array size.
			p >>>= 1;  // increase the bits[] array and right shift p by 1 bit
		}
		int  hexbits[]  = new int[8];

		for(int g=0;g<=7;g++) {
			int t=0;   // change 32 bits to 8 hex bits
			for(int h=0;h <=3;h++) {
				t +=bits[g*4+h]*(Math.pow(2,h)); 
			}
			hexbits[g] = t;
		}
		// The user counts as disabled when hex digits 0 and 2 are both 2 (0010)
		if( hexbits[2] ==  2 &&   hexbits[0] ==  2  ) //DISABLED
			st = LDAPUserStatus.INACTIVE;
		else // ENABLED
			st = LDAPUserStatus.ACTIVE;
		
		log.trace("getLdapStatus");
		return st;
	}
}
