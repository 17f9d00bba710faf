/*
 * Wraps one widget, lays it out at the full view width and its own height, draws it shifted by a
 * settable offset and forwards key presses to it.
 */
import javax.microedition.lcdui.Graphics;

public final class OffsetWrapper extends Widget {

  private Widget child;

  private Bounds bounds = new Bounds();

  private int offsetX = 0;

  private int offsetY = 0;

  public OffsetWrapper(Widget child) {
    child.attach(this);
    this.child = child;
  }

  public final void setOffset(int deltaX, int deltaY) {
    offsetX = deltaX;
    offsetY = deltaY;
  }

  public final Widget getChild() {
    return child;
  }

  public final void dispatchEvent(Bounds bounds) {
    super.dispatchEvent(bounds);
    final int width = getView().getWidth();
    // The child is sized by its preferred height for this width; the incoming bounds go only to
    // the superclass.
    final int height = child.getItemHeight(width);
    this.bounds.setBounds(getView().getX(), getView().getY(), width, height);
    child.dispatchEvent(this.bounds);
  }

  public final void paint(Graphics g) {
    // Positive offsets move the content up and left; translating back restores the origin for
    // later painting.
    g.translate(-offsetX, -offsetY);
    child.paint(g);
    g.translate(offsetX, offsetY);
  }

  public final void onKeyPressed(int keyCode, int gameAction) {
    child.onKeyPressed(keyCode, gameAction);
  }
}
