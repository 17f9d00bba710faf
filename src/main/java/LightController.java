import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A class for providing keypad light control on Series 40 devices
 *  
 */
public final class LightController {
	// whether lights are supported by the device
	private boolean lightsSupported = false;
	
	// timer for storing lights timeout time
	private Timer lightTimer;
	
	// task for timing out lights
	private TimerTask lightTask;
	
	/**
	 * DeviceControl is probed by reflection so the class still loads on devices without the Nokia
	 * UI API. In that case every light call does nothing.
	 */
	LightController() {
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			lightsSupported = true;
			lightTimer = new Timer();
			startLightTimer();
		} catch (ClassNotFoundException cne) {
			// DeviceControl not available
		}
	}

	/**
	 * Turns lights on and restarts the timer that turns them off
	 */
	final void startLightTimer() {
		if (lightsSupported) {
			setLights(true);
			// Any pending timeout is cancelled first, so each call restarts the timeout and only
			// one turn-off task is pending.
			cancelLightTask();
			lightTask = new TimeoutTask(this);
			// Setting 133 holds the delay in milliseconds before the lights turn off.
			long timeout = Settings.getLong((short) 133);
			lightTimer.schedule(lightTask, timeout);
		}
	}

	/**
	 * Cancels the timer task for kblights
	 */
	final void cancelLightTask() {
		if (lightsSupported && lightTask != null) {
			lightTask.cancel();
			lightTask = null;
		}
	}

	/**
	 * Changes keypad light state
	 * @param lightsOn keypad lights state
	 */
	final void setLights(boolean lightsOn) {
		if (lightsSupported) {
			if (lightsOn) {
				// Light 0 at level 100 is fully on, and level 0 is off.
				DeviceControl.setLights(0, 100);
			} else {
				DeviceControl.setLights(0, 0);
			}
		}
	}
}
