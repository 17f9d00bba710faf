/**
 * Application callback hooks.
 */
public interface AppCallback {
    /**
     * Handles a name and value pair.
     */
    public void handleEntry(String entry, String value);

    /**
     * Handles the given skin.
     * 
     * @param coreSkin the skin
     */
    public void handleConfig(Skin coreSkin);
}
