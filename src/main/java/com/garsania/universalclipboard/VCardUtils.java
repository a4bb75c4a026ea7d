package com.garsania.universalclipboard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a human-readable summary from a raw vCard string.
 */
final class VCardUtils {

    private VCardUtils() {}

    /** Pulls FN (full name), ORG, TEL, and EMAIL fields out of the vCard
        body. Falls back to the N field if FN is missing. */
    static String toDisplayText(String rawVCard) {
        String name = firstValue(rawVCard, "FN");
        if (name == null) name = firstValue(rawVCard, "N");
        String org = firstValue(rawVCard, "ORG");
        List<String> phones = allValues(rawVCard, "TEL");
        List<String> emails = allValues(rawVCard, "EMAIL");

        StringBuilder sb = new StringBuilder();
        if (name != null) sb.append(name).append("\n");
        if (org != null) sb.append(org).append("\n");
        for (String p : phones) sb.append("Tel: ").append(cleanValue(p)).append("\n");
        for (String e : emails) sb.append("Email: ").append(cleanValue(e)).append("\n");
        String result = sb.toString().trim();
        // If nothing is recognised, such as a body with only BEGIN/END lines, the raw text is
        // shown instead of an empty string.
        return result.isEmpty() ? rawVCard.trim() : result;
    }

    private static String firstValue(String vcard, String field) {
        List<String> values = allValues(vcard, field);
        return values.isEmpty() ? null : cleanValue(values.get(0));
    }

    /** Matches e.g. TEL;TYPE=CELL:... or TEL:..., returning the
        value after the colon for every line starting with the field name. */
    private static List<String> allValues(String vcard, String field) {
        List<String> results = new ArrayList<>();
        // The match is case-insensitive, and ^/$ apply per line. Parameters before the first colon
        // are dropped, so "TEL;TYPE=CELL:+1 555" yields "+1 555". "N" does not match "NOTE:"
        // because ';' or ':' must follow the field name.
        Pattern pattern = Pattern.compile(
                "(?im)^" + Pattern.quote(field) + "(;[^:]*)?:(.*)$");
        Matcher matcher = pattern.matcher(vcard);
        while (matcher.find()) {
            results.add(matcher.group(2).trim());
        }
        return results;
    }

    /** vCard multi-value fields (like N: family;given;...) encode sub-fields
        with ';' and should display with spaces between non-empty parts. */
    private static String cleanValue(String raw) {
        if (!raw.contains(";")) return raw;
        StringBuilder sb = new StringBuilder();
        // For example, "Doe;John;;;" becomes "Doe John".
        for (String part : raw.split(";")) {
            if (part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(part.trim());
        }
        // A value made only of empty parts, such as ";;", is returned unchanged.
        return sb.length() > 0 ? sb.toString() : raw;
    }
}
