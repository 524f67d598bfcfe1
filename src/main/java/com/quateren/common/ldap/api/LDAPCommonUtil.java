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
	public static LDAPUserStatus getLdapStatus(int userAccountControl){
		log.trace("getLdapStatus");
		int  bits[]  = new int[32]; //user-account-control is a 32 bit integer. 
		int remaining = userAccountControl;
		int bit,bitIndex=0;
		LDAPUserStatus status=null;
		
		while(remaining != 0)
		{
			bit = remaining&1;  //get the last bit of remaining
			bits[bitIndex]= bit;
			bitIndex++;
			// The unsigned shift ends the loop within 32 steps even for negative input, which
			// matches the array size.
			remaining >>>= 1;  // increase the bits[] array and right shift remaining by 1 bit
		}
		int  hexbits[]  = new int[8];

		for(int g=0;g<=7;g++) {
			int digit=0;   // change 32 bits to 8 hex bits
			for(int h=0;h <=3;h++) {
				digit +=bits[g*4+h]*(Math.pow(2,h)); 
			}
			hexbits[g] = digit;
		}
		// The user counts as disabled when hex digits 0 and 2 are both 2 (0010)
		if( hexbits[2] ==  2 &&   hexbits[0] ==  2  ) //DISABLED
			status = LDAPUserStatus.INACTIVE;
		else // ENABLED
			status = LDAPUserStatus.ACTIVE;
		
		log.trace("getLdapStatus");
		return status;
	}
}
