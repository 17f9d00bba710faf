/**
 * Runs a preview callback of an ad service off the UI thread: starts the impression for the
 * service's ad spot, or ends it when terminating.
 */
final class CallbackThread extends Thread {

    private final PreviewCallback callback;
    private final boolean terminate;
    private final AdCollection spot;

    CallbackThread(NamedContentSource owner, PreviewCallback callback, boolean terminate, AdCollection spot) {
        this.callback = callback;
        this.terminate = terminate;
        this.spot = spot;
    }

    public final void run() {
        if (terminate) {
            callback.onPreviewClosed(spot);
        } else {
            callback.onPreviewReady(spot);
        }
    }
}
