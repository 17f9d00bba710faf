/**
 * Waits briefly and, unless the preview has been closed in the meantime, initializes
 * the player of the preview.
 */
    final class InitCheckThread extends Thread {
        private final MediaPreview owner;

        InitCheckThread(final MediaPreview owner) {
            this.owner = owner;
        }

        public final void run() {
            // The yield and the half-second wait delay the retry. An interrupt only cuts the wait
            // short; the closed check still runs.
            Thread.yield();
            try {
                Thread.sleep(500L);
            } catch (final InterruptedException ie) {

            }

            // if not closed, try to init the player again.
            if (!MediaPreview.isClosed(owner)) {
                MediaPreview.initPlayer(owner);
            }
        }
    }
