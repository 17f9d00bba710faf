/*
 * Hosts one Widget scene on a canvas. Each paint, under the widget lock, fits the viewport to the
 * canvas, translates and clips the graphics to it, then lays out and paints the scene. Key presses
 * are handled only while this canvas is the ScreenManager's current screen: they reach the scene,
 * trigger a repaint and then go to AppStartupTask.advanceSequence.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SceneCanvas extends Canvas implements Refreshable
{
	private Widget scene;
	private Bounds viewport;

	public final void setScene(Widget scene)
	{
		// Rejecting null lets paint and keyPressed use a scene once one is set.
		if (scene == null) {
			throw new IllegalArgumentException();
		}
		if (this.scene != null) {
			this.scene.detach();
		}
		this.scene = scene;
		this.viewport = new Bounds();
		this.scene.setLayout(this.viewport);
		this.scene.attach(this);
	}

	protected void sizeChanged(int newWidth, int newHeight) {
		synchronized (Widget.getLock()) {
			// Resize the viewport and refresh the scene when needed
			int w = newWidth;
			int h = newHeight;
			Bounds oldBounds = viewport;
			// The viewport is reset to the full canvas, and the scene released, when the bounds
			// are not marked changed or the size differs.
			if (oldBounds != null && (!oldBounds.isChanged() || w != oldBounds.getWidth() ||
										h != oldBounds.getHeight())) {
				oldBounds.setBounds(0, 0, w, h);
				Widget scene = this.scene;
				scene.release();
			}
		}
	}

	public void paint(Graphics appGraphics)
	{
		synchronized (Widget.getLock()) {
			if (scene != null) {
				int canvasWidth = getWidth();
				int canvasHeight = getHeight();
				// The viewport is resized here on every paint, so it always matches getWidth and
				// getHeight before layout.
				sizeChanged(canvasWidth, canvasHeight);
				appGraphics.translate(viewport.getX(), viewport.getY());
				appGraphics.setClip(0, 0, viewport.getWidth(), viewport.getHeight());
				scene.dispatchEvent(viewport);
				scene.paint(appGraphics);
			}
		}
	}
	
	protected void keyRepeated(int key) {
		// Repeats count as new presses, so holding a key keeps acting.
		keyPressed(key);
	}

	protected void keyPressed(int key)
	{
		ScreenManager.getInstance().flush();
		if (ScreenManager.getInstance().getCurrent() != this) {
			return;
		}

		if (scene != null) {
			int gameAction = 0;
			// getGameAction throws for keys that are not valid key codes; gameAction then stays 0 and
			// counts as no game action.
			try {
				gameAction = getGameAction(key);
			}
			catch (IllegalArgumentException ignored) {
			}
			scene.onKeyPressed(key, gameAction);
			refresh();
		}

		AppStartupTask.advanceSequence(key);
	}
	
	public void refresh() {
		repaint();
	}
}
