package m7;

public final class PlatformMatcher {
    /**
     * An empty platform matches; else it is a comma list that must name android, in any case.
     */
    public static boolean matches(String platform) {
        if (platform == null || platform.trim().isEmpty()) {
            return true;
        }
        for (String name : platform.split(",")) {
            if ("android".equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }
}
