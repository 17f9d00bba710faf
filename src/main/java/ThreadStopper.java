/**
 * This class is responsible for stopping a player from loading a stream, in
 * case this stream is blocked. It sleeps for 100ms and then stops the player
 * of the preview.
 */
    final class ThreadStopper implements Runnable {
        private final MediaPreview owner;

        ThreadStopper(final MediaPreview owner) {
            this.owner = owner;
        }

        public final void run() {
            try {
                // The player is stopped after a 100 ms delay. Any failure, including a missing
                // player, is swallowed.
                Thread.sleep(100L);
                MediaPreview.getPlayer(owner).stop();
            } catch (final Exception e) {
            }
        }
    }
