/**
 * Declares no members of its own and only extends ResultSink2.
 */
public interface StateProvider extends ResultSink2 {
}
