/*
 * Timer task that turns the owning LightController's lights off when the timer fires.
 */
import java.util.TimerTask;

/*
 *  Задание на отключение подсветки по таймеру
 */
final class TimeoutTask extends TimerTask
{
    private final LightController owner;

    TimeoutTask(LightController lightController)
    {
        this.owner = lightController;
    }

    public final void run()
    {
        this.owner.setLights(false);
    }
}
