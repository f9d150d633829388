/*
 * Null-tolerant String checks and helpers; a string is valid when it is non-null and non-empty,
 * and most helpers build on that test.
 */
package com.belrarex.zula.utils.type_utils;

import android.text.Editable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrUtils {
    public static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isValid(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * With no arguments returns true, whereas anyValid returns false.
     */
    public static boolean allValid(String... strs) {
        for (String str : strs) {
            if (!isValid(str)) {
                return false;
            }
        }
        return true;
    }

    public static boolean anyValid(String... strs) {
        for (String str : strs) {
            if (isValid(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null, non-empty argument, or null when there is none.
     */
    public static String firstValidOf(String... strs) {
        for (String str : strs)
            if (allValid(str)) {
                return str;
            }
        return null;
    }

    public static boolean isValidEmail(String str) {
        return isValid(str) && str.matches("[\\w+\\.\\-_!]+@[\\w+\\-_]+(\\.[\\w+\\-_]+)+");
    }

    public static boolean isValidPassword(String str) {
        return isValid(str) && str.length() >= MIN_PASSWORD_LENGTH;
    }

    public static String nullSafe(String str) {
        return (str == null) ? "" : str;
    }

    public static String fromEditable(Editable text) {
        return (text != null) ? text.toString() : "";
    }

    /**
     * str must not be null, and the string must start with a non-whitespace character.
     */
    public static boolean isValidName(String str) {
        return str.matches("\\S+.*");
    }

    public static String purgeEdges(String str) {
        try {
            // The lazy group between greedy whitespace runs trims both ends, so "  ab c " becomes
            // "ab c"; a null str makes matcher throw, which is caught, so null comes back.
            Matcher matcher = Pattern.compile("\\s*(.*?)\\s*").matcher(str);
            if (matcher.matches()) {
                str = matcher.group(1);
            }
        } catch (Exception ignored) {
        }
        return str;
    }

    public static String tryToFixWebLink(String link) {
        if (!allValid(link))
            return null;
        if (!isValidWebLink(link)) {
            link = "http://" + link;
        }
        return (isValidWebLink(link)) ? link : null;
    }

    public static boolean isValidWebLink(String link) {
        // link must not be null; lower-casing makes the scheme check case-insensitive.
        return link.toLowerCase().matches("https?://\\w+\\.\\w+.*");
    }

    public static String join(String glue, Iterable<String> strings) {
        return join(glue, strings, null);
    }

    public static String join(String glue, Iterable<String> strings, String valueFormat) {
        StringBuilder resBuf = new StringBuilder();
        String currentGlue = "";

        for (String item : strings) {
            // With glue ", " the list [a, null, b] gives "a, (null), b"; with a format the raw
            // item is formatted instead, so null prints as null.
            String str = (item != null) ? item : "(null)";
            if (allValid(valueFormat))
                str = String.format(valueFormat, item);

            resBuf.append(currentGlue).append(str);
            currentGlue = glue;
        }

        return resBuf.toString();
    }

    public static boolean equals(String str1, String str2) {
        return str1 == str2 || (str1 != null && str2 != null && str1.equals(str2));
    }

    public static String purge(String str, String patternToPurge) {
        return str.replaceAll(patternToPurge, "");
    }

    public static String suffix(String str, int numberOfCharacters) {
        if (!allValid(str)) {
            return "";
        }
        int startIndex = Math.max(str.length() - numberOfCharacters, 0);
        return str.substring(startIndex);
    }

}
