/**
 * Shuts down the stores and then the channel manager, showing an error message if either throws;
 * afterwards it always removes the startup store from the screen manager and passes null to
 * clearStore.
 */
final class ShutdownTask implements Runnable {
    public final void run() {
        try {
            StoreRegistry.shutdownStores();
            ChannelManager.getInstance().stop();
        } catch (Exception e) {
            ScreenDialog.showError(Strings.getString(88));
        } finally {
            ScreenManager.getInstance().remove(AppStartupTask.getStore());
            AppStartupTask.clearStore(null);
        }
    }
}
