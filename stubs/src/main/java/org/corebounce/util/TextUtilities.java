/*
 * Stand-in for the host application's org.corebounce.util.TextUtilities (not served by any
 * registry): the text helpers the extensions call.
 */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class TextUtilities {

    /** Replaces the builder's content. */
    public static void set(StringBuilder builder, String text) {
        builder.setLength(0);
        builder.append(text);
    }

    /**
     * Joins the elements of an array or Iterable from index start on, each through String.valueOf,
     * between prefix and suffix; any other object counts as one element.
     */
    public static String toString(String prefix, String separator, String suffix, Object elements, int start) {
        List<Object> list = new ArrayList<>();
        if (elements != null && elements.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(elements); i++)
                list.add(Array.get(elements, i));
        } else if (elements instanceof Iterable) {
            for (Object o : (Iterable<?>) elements)
                list.add(o);
        } else if (elements != null) {
            list.add(elements);
        }
        StringBuilder result = new StringBuilder(prefix);
        for (int i = start; i < list.size(); i++) {
            if (i > start)
                result.append(separator);
            result.append(String.valueOf(list.get(i)));
        }
        return result.append(suffix).toString();
    }

    public static String toString(String text) {
        return String.valueOf(text);
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return result.toString();
    }

    /** Splits at each separator, keeping empty pieces: "a,,b" gives "a", "", "b". */
    public static String[] split(String text, char separator) {
        List<String> result = new ArrayList<>();
        int from = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, from)) {
            result.add(text.substring(from, i));
            from = i + 1;
        }
        result.add(text.substring(from));
        return result.toArray(new String[0]);
    }

    /**
     * Replaces each character not in validChars with replacement, and puts replacement before a
     * leading digit, so that the result is a valid name: "1 a" gives "_1_a".
     */
    public static String filterFirstNotNumber(String text, String validChars, String replacement) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (validChars.indexOf(c) >= 0)
                result.append(c);
            else
                result.append(replacement);
        }
        if (result.length() > 0 && Character.isDigit(result.charAt(0)))
            result.insert(0, replacement);
        return result.toString();
    }
}
