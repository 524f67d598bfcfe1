/*
 * Masks a string once, in the constructor; getTransformedData returns that result, or null for
 * null or blank input.
 */
package com.quateren.common.crypto;

import org.apache.commons.lang.StringUtils;

public class DataMasker {	

	private String data;

	private int startLength;

	private int endLength;

	char maskCharacter;

	boolean isMask = false;

	private String transformedData;

	public DataMasker(String data, int startLength, int endLength, char maskCharacter) {
		this(data, startLength, endLength, maskCharacter, false);
	}

	public DataMasker(String data, int startLength, int endLength, char maskCharacter, boolean isMask) {
		this.data = data;
		this.startLength = startLength;
		this.endLength = endLength;
		this.maskCharacter = maskCharacter;
		this.isMask = isMask;
		transform();
	}

	private void transform() {
		if(StringUtils.isBlank(data)) {
			return;
		}
		int dataLength = data.length();
		StringBuilder sb = new StringBuilder();
		// i counts positions from the start and j from the end; a character is middle when i >
		// startLength and j > endLength. For "ABCDEFGHIJ" with 4 and 4, isMask false gives
		// "ABCDXXGHIJ" and true gives "XXXXEFXXXX".
		for(int i=1, j=dataLength; i<=dataLength; i++, j--) {
			if(i>startLength && j>endLength)
			{
				if(isMask) {
					sb.append(data.charAt(i-1));
				} else {
					sb.append(maskCharacter);
				}
			} else {
				if(isMask) {
					sb.append(maskCharacter);
				} else {
					sb.append(data.charAt(i-1));
				}
			}
		}
		transformedData = sb.toString();
	}

	public String getTransformedData(){
		return transformedData;
	}
}
