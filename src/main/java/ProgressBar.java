/*
 * Draws a bordered bar whose filled width is progress divided by max, times the inner width.
 * onStart sets max; onEnd clamps progress to 0..max and repaints. In right-to-left layouts the
 * fill grows from the right edge.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget implements TimeListener {
	private long progress = 0;
	private long max = 100;

	public ProgressBar() {
	}

	// Rendering.
	public final void paint(Graphics g) {
		final int h = this.getView().getHeight();
		final int w = this.getView().getWidth();

		g.setColor(SkinManager.getInstance().getPendingSkin().getInt(
				(short) 150, 0));
		g.drawRect(0, 0, w - 1, h - 1);

		g.setColor(SkinManager.getInstance().getPendingSkin().getInt(
				(short) 154, 255));

		// When max is zero or less, u stays 1 and the bar is drawn full.
		double u = 1;
		if (this.max > 0) {
			u = (((double) this.progress) / ((double) this.max));
		}
		final int width = ((int) (u * (w - 2)));
		
		if (AppStartupTask.isRightToLeft()) {
			g.fillRect((w - 2) - width, 1, width, h - 2);
		} else {
			g.fillRect(1, 1, width, h - 2);
		}
	}

	public final void onStart(final long size) {
		this.max = size;
	}

	public final void onEnd(final long progress) {
		this.progress = Math.max(0, progress);
		if (this.progress > this.max)
			this.progress = this.max;
		refresh();
	}

}
