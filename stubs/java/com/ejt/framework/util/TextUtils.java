// Stand-in for the outside framework's text helpers, written from its callers in src/.
package com.ejt.framework.util;

public class TextUtils {
    /**
     * A longer text is cut so that it ends with "..." and is exactly maxLength characters long.
     */
    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        if (maxLength <= 3) {
            return s.substring(0, Math.max(maxLength, 0));
        }
        return s.substring(0, maxLength - 3) + "...";
    }
}
