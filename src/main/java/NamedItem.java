/**
 * A persistable result listener that also supplies a text label.
 */
public interface NamedItem
        extends ResultListener,
        Persistable2 {
    public String getLabel();
}
