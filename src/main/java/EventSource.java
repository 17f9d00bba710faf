/**
 * Marker interface that adds nothing to the ResourceHandler contract.
 */
public interface EventSource extends ResourceHandler {
}
