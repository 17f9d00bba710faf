/**
 * CacheListener that also exposes a name.
 */
public interface Named extends CacheListener {

    /**
     * Gets the name.
     *
     * @return the name
     */
    public abstract String getDisplayName();
}
