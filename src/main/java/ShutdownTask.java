final class ShutdownTask implements Runnable {
    public final void run() {
        try {
            StoreRegistry.shutdownStores();
            ChannelManager.getInstance().stop();
            // A failure stops the steps that remain, but the finally block still removes and
            // clears the store.
            ScreenDialog.showError(Strings.getString(88));

        } catch (Exception e) {
        } finally {
            ScreenManager.getInstance().remove(AppStartupTask.getStore());
            AppStartupTask.clearStore(null);
        }
    }
}
