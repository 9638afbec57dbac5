/*
 * Blank check treating null, empty and whitespace-only strings as blank.
 */
package cn.dorvedor.util;

public class Strings {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
