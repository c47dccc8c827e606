package com.torrotix.commons.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * @return true if {@code s} is null or ""
     */
    public static boolean isEmpty(String s) {
        // Text of only whitespace, such as " ", is not empty here.
        return s == null || s.isEmpty();
    }
}
