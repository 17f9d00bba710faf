/**
 * Holds a key and value, each required to be non-null and non-empty, with no setters. Two pairs
 * are equal when both strings match, and hashCode sums the two hashes to stay consistent with
 * that. A null or other-typed argument to equals gives false through the caught exception.
 */
public final class StringPair {
    private String key;
    private String value;

    public StringPair(String key, String value) {
        if (((key == null)  || (key.length() == 0)) || ((value == null) || (value.length() == 0))) {
            throw new IllegalArgumentException();
        }
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final int hashCode() {
        return key.hashCode() + value.hashCode();
    }

    public final boolean equals(Object obj) {
        StringPair sth = null;
        try {
            sth = (StringPair) obj;
            return sth.key.equals(key) && sth.value.equals(value);
        } catch (Exception e) {
            return false;
        }
    }

    public final String toString() {
        return "[" + key + " : " + value + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
