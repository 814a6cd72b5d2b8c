/*
 * True for null or zero-length sequences; whitespace-only text counts as non-empty.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }
}
