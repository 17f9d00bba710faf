/**
 * Marker interface that adds nothing to the ResourceHandler contract.
 */
public interface ResultSink extends ResourceHandler {
}
