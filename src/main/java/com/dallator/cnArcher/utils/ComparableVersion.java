package com.dallator.cnArcher.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A software version that orders as versions do: "15.2" < "16.1", "2.2.0-r5" < "2.2.0-r42".
 * The version is the first word that starts with a digit, so a product prefix or suffix is
 * skipped ("CANOPY 15.1.1 SM-DES" is 15.1.1, "cnArcher 1.6.16" is 1.6.16). It splits at '.', '-',
 * '_' and between digits and letters; numbers compare as numbers, text case-insensitively and
 * below any number. Trailing zeros don't count ("15.2" equals "15.2.0"); extra text does
 * ("2.2.0-r5" > "2.2.0"). Text without such a word, or null, is the lowest version.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    private final String value;
    private final List<Object> items = new ArrayList<>();

    public ComparableVersion(String version) {
        this.value = version;
        if (version == null) {
            return;
        }
        String word = null;
        for (String w : version.trim().split("\\s+")) {
            if (!w.isEmpty() && Character.isDigit(w.charAt(0))) {
                word = w;
                break;
            }
        }
        if (word == null) {
            return;
        }
        int i = 0;
        while (i < word.length()) {
            char c = word.charAt(i);
            if (c == '.' || c == '-' || c == '_') {
                i++;
                continue;
            }
            int start = i;
            boolean digit = Character.isDigit(c);
            while (i < word.length() && Character.isDigit(word.charAt(i)) == digit
                    && ".-_".indexOf(word.charAt(i)) < 0) {
                i++;
            }
            String part = word.substring(start, i);
            items.add(digit ? new BigInteger(part) : part.toLowerCase(Locale.US));
        }
        // 1.0 and 1 are the same version
        while (!items.isEmpty() && BigInteger.ZERO.equals(items.get(items.size() - 1))) {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public int compareTo(ComparableVersion other) {
        List<Object> theirs = other == null ? new ArrayList<>() : other.items;
        int n = Math.max(items.size(), theirs.size());
        for (int i = 0; i < n; i++) {
            Object a = i < items.size() ? items.get(i) : null;
            Object b = i < theirs.size() ? theirs.get(i) : null;
            int c = compareItem(a, b);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * null (no more parts) < text < number.
     */
    private static int compareItem(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigInteger && b instanceof BigInteger) {
            return ((BigInteger) a).compareTo((BigInteger) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a instanceof BigInteger ? 1 : -1;
    }

    @Override
    public String toString() {
        return value;
    }
}
