/*
 * Matches a dotted version against a spec such as ">=1.2". isVersionMatch strips a leading
 * operator, compare orders the two versions, and the operator turns that order into a boolean.
 */
package a;

public final class VersionUtil {
    /**
     * Each two-character operator comes before its one-character prefix, so ">=1" is read as >=
     * and not as > followed by "=1".
     */
    private static final String[] OPERATORS = {">=", "<=", ">", "<", "="};

    /**
     * spec is an optional operator (>=, <=, >, <, =) and a dotted version; no operator means equal.
     * Versions compare number by number, a missing number counting as 0.
     */
    public static boolean isVersionMatch(String versionName, String spec) {
        String operator = "=";
        String version = spec.trim();
        for (String candidate : OPERATORS) {
            if (version.startsWith(candidate)) {
                operator = candidate;
                // The rest is trimmed again, so a space after the operator, as in ">= 1.2", is
                // allowed.
                version = version.substring(candidate.length()).trim();
                break;
            }
        }
        int order = compare(versionName, version);
        switch (operator) {
            case ">=":
                return order >= 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            case "<":
                return order < 0;
            default:
                return order == 0;
        }
    }

    private static int compare(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Each part must parse as an int, else NumberFormatException escapes. Parts compare as
            // numbers, so "1.10" is above "1.9". For "1.2" against "1.2.0", the third step
            // compares 0 with 0, so they are equal.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
