/*
 * Timer task that dismisses its SplashCanvas when the timer fires.
 */
import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    private SplashCanvas owner;

    public RefreshTask(SplashCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.dismiss();
    }
}
