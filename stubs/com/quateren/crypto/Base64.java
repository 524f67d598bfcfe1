/*
 * Stand-in for the maker's crypto library, which can't be had: Base64 text, handed on to java.util.Base64.
 */
package com.quateren.crypto;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
