/**
 * Abstract handler base; getType returns 2 unless a subclass overrides it.
 */
public abstract class BaseHandler implements ResultListener, Record, Persistable2 {

    public int getType() {
        return 2;
    }
}
