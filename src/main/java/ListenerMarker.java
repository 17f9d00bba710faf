public interface ListenerMarker extends ListenerHandler {
}
