/*
 * Shows a centred image full screen until a key press or dismiss. showFor schedules a RefreshTask
 * after the timeout, awaitDismiss blocks the caller on lock, and dismiss cancels the timer,
 * removes the canvas and wakes the waiter. It also closes a media player on any event other than
 * STARTED or VOLUME_CHANGED.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SplashCanvas extends Canvas implements PlayerListener
{
	private Bitmap owner;
	private Timer timer;
	private Object lock = new Object();
	private boolean stopped = false;
	
	public SplashCanvas(Bitmap owner) {
		setFullScreenMode(true);
		this.owner = owner;
	}
	
	public final void showFor(long timeout) {
		synchronized (lock) {
			if (owner != null && timeout > 0) {
				timer = new Timer();
				timer.schedule(new RefreshTask(this), timeout);
				stopped = false;
			}
			else {
				// Without an image or a positive timeout the splash counts as stopped, so
				// awaitDismiss returns at once.
				stopped = true;
			}
		}
	}
	
	public final void awaitDismiss() {
		try {
			synchronized (lock) {
				// stopped is tested under the lock, so a dismiss that ran first is not missed.
				if (!stopped) {
					lock.wait();
				}
			}
		}
		catch (InterruptedException e) {
		}
	}
	
	public final void dismiss()
	{
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			ScreenManager.getInstance().remove(this);
			stopped = true;
			lock.notify();
		}
	}

	protected final void paint(Graphics g) {
		if (owner != null) {
			owner.drawAnchored(g, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	protected final void keyPressed(int dummy) {
		dismiss();
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (player != null && !event.equals(PlayerListener.STARTED) && !event.equals(PlayerListener.VOLUME_CHANGED)) {
			player.close();
		}
	}
}
