/*
 * Null and zero-length strings count as empty; " " does not.
 */
package com.galtavio.utils;

public class IMStringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
