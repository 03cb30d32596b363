/*
 * Null-tolerant emptiness checks for strings, maps, lists and arrays. Each one returns true for
 * null as well as for zero size, so callers need no separate null test.
 */
package hf.lib.data;

import java.util.List;
import java.util.Map;

/** 判断空值：null 也算空 */
public class Empty {

    public static boolean isEmpty(String s) {
        // Only length is checked, so a string of spaces counts as non-empty.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }

    public static boolean isEmpty(int[] arr) {
        return arr == null || arr.length == 0;
    }

    public static boolean isEmpty(byte[] arr) {
        return arr == null || arr.length == 0;
    }
}
