/**
 * Marker type for the requests a session accepts (ad fetches and history reports).
 */
public interface Base {
}
