import java.util.Hashtable;

/**
 * Takes the events of an action directive in a configuration response. The client carries out
 * no server actions, so the directive is read past and has no effect.
 */
public final class ActionHandler implements QueryRequest {

    public final void sendWithParams(String name, int depth, Hashtable attributes, String text) {
    }

    public final void sendTo(String name, int depth) {
    }

    public final void flush() {
    }

    public final void onProtocolError(ProtocolException e) throws ProtocolException {
        throw e;
    }
}
