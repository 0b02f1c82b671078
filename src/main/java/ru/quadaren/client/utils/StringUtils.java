package ru.quadaren.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String and byte helpers for step hints and printer commands.
 */
public class StringUtils {

    /** The parts of str between open and close, in order; an unclosed part is dropped. */
    public static List<String> substringsBetween(String str, String open, String close) {
        List<String> result = new ArrayList<>();
        if (str == null) return result;
        int from = 0;
        while (true) {
            int start = str.indexOf(open, from);
            if (start < 0) break;
            start += open.length();
            int end = str.indexOf(close, start);
            if (end < 0) break;
            result.add(str.substring(start, end));
            from = end + close.length();
        }
        return result;
    }

    /** a followed by b in one new array. */
    public static byte[] byteMerger(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
