/**
 * Provides a common interface for providing an object with a key.
 */
public interface Identifiable {
    /**
     * Returns the key of this object.
     */
    public String getKey();
}
