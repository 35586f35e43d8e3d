/*
 * Static helpers that join two strings, or start a StringBuilder from an initial text.
 */
package app.text;

/**
 * String building helpers.
 */
public class StringHelper {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
