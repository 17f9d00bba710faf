/*
 * Stand-in for JSR-226's renderer (see ScalableImage). A renderer is not rebuilt: render draws the
 * outline of the image's viewport on the bound target.
 */
package javax.microedition.m2g;

import javax.microedition.lcdui.Graphics;

public class ScalableGraphics {
    private Graphics target;

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException();
        }
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        if (target == null) {
            throw new IllegalStateException();
        }
        target = null;
    }

    public void render(int x, int y, ScalableImage image) {
        if (target == null) {
            throw new IllegalStateException();
        }
        target.drawRect(x, y, image.getViewportWidth() - 1, image.getViewportHeight() - 1);
    }
}
