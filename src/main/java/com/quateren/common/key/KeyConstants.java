/*
 * Enums whose toString() names give KeyInfo the default values of its usage, type, storage and
 * state fields.
 */
package com.quateren.common.key;

public class KeyConstants 
{
    public enum KeyState {
    	ACTIVE,
    	INACTIVE,
    	NOT_IN_USE
    }

    public enum storage
    {
    	SOFTWARE,
    	HARDWARE
    }

    public enum KeyType
    {
        TRIPLE_DES
    }
	
    public enum usage
    {
    	DATA_ENCRYPTION
    }
    
    public enum BlobFormat 
    {
        
    }
}
