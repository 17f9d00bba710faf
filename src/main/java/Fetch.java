/**
 * A request that waits in the session's queue. Each one gets its own id, which the ad server
 * echoes back as "req-<id>", and a few numbered parameters: 1 is set once an ad with an action
 * was delivered, 2 is set when the fetch must be answered alone (from the cache), 3 tells whether
 * the fetched ads may be cached.
 */
public abstract class Fetch {

    private static int lastId = 0;

    private final int id;
    private final int[] parameters = new int[4];
    private boolean submitted = false;

    protected Fetch() {
        id = nextId();
    }

    protected static synchronized int nextId() {
        return ++lastId;
    }

    public final int getId() {
        return id;
    }

    public final int getParameter(int index) {
        return parameters[index];
    }

    public final void setParameter(int index, int value) {
        parameters[index] = value;
    }

    public final boolean isSubmitted() {
        return submitted;
    }

    public final void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    /**
     * Whether the request is still wanted when the worker takes it.
     */
    public boolean isFetchAllowed() {
        return true;
    }
}
