/*
 * Returns a string's length in UTF-16 units, counting null as zero.
 */
package com.galbera.nativelib;

public class GalbeRaNativeUtility {
    public int getStringLength(String message) {
        if(message == null) {
            return 0;
        }else {
            return message.length();
        }
    }
}
