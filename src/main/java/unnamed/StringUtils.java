/*
 * String and CharSequence helpers that treat both Java whitespace and Unicode space characters as
 * blank.
 */
package unnamed;

/** The string helpers FileDownloader uses. */
public final class StringUtils {

    public static boolean isBlank(CharSequence text) {
        // An empty sequence counts as blank: the loop never runs and true is returned.
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        // For example, "  a b " becomes "a b", and an all-blank input gives an empty subsequence.
        return text.subSequence(start, end);
    }

    /** The MIME type without its ";…" parameters. */
    public static String stripParams(String mime) {
        int semicolon = mime.indexOf(';');
        // For example, "text/html; charset=utf-8" gives "text/html"; a space before the semicolon
        // is kept.
        return semicolon < 0 ? mime : mime.substring(0, semicolon);
    }

    public static boolean containsIgnoreCase(CharSequence text, CharSequence part, boolean ignoreCase) {
        String s = text.toString();
        String p = part.toString();
        // An empty part matches at index 0, so the result is then true. Passing false for
        // ignoreCase makes the search case-sensitive.
        for (int i = 0; i + p.length() <= s.length(); i++) {
            if (s.regionMatches(ignoreCase, i, p, 0, p.length())) return true;
        }
        return false;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
