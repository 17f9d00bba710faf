/**
 * Waits for the dialog's confirmation off the calling thread; only on confirm does it show the
 * callback view and drop the alert keyed by the stored item key.
 */
final class RegistrationThread extends Thread {

  private final InteractionElement session;
  
  private final DetailsView callback;
  
  private final ItemKey serverAddress;
  
  RegistrationThread(final InteractionElement dialog, final DetailsView response, final ItemKey server) {
    this.session = dialog;
    this.callback = response;
    this.serverAddress = server;
  }

  public final void run() {
    if (ScreenDialog.confirmMessage(session)) {          
      ScreenManager.getInstance().switchTo(callback, callback);
      AlertDispatcher.getInstance().remove(this.serverAddress);
    }
  }

}
