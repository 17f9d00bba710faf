/**
 * A Fetch tied to the ResultCallback screen that created it, carrying an advertisement, a response
 * handler and a label that are set after construction; fetching is allowed only while that screen
 * is not done.
 */
public final class ScreenContext extends Fetch {

  private ResultCallback owner;

  private Advertisement data;

  private ContentResponse handler;

  private String label;

  public ScreenContext(ResultCallback screen) {
    this.owner = screen;
  }

  public final Advertisement getData() {
    return data;
  }

  public final ContentResponse getHandler() {
    return handler;
  }

  public final void setData(Advertisement data) {
    this.data = data;
  }

  public final void setHandler(ContentResponse handler) {
    this.handler = handler;
  }

  public final String getLabel() {
    return label;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final ResultCallback getOwner() {
    return owner;
  }

  public final boolean isFetchAllowed() {
    if (!owner.isDone()) {
      return true;
    }
    return false;
  }

  public final int getKind() {
    return 36;
  }
}
