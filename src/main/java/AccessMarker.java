/**
 * Marker type for the access context handed to a request task; no members of its own.
 */
public interface AccessMarker {
}
