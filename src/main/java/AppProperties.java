/**
 * The MIDlet's application properties (from its JAD and manifest).
 */
public final class AppProperties {
    private AppProperties() {
    }

    /**
     * The property's value, or null when it is not set.
     */
    public static String get(String name) {
        return Settings.getMidlet() == null ? null : Settings.getMidlet().getAppProperty(name);
    }
}
