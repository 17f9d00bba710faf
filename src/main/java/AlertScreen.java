import javax.microedition.lcdui.AlertType;

/**
 * The program's alerts and panels. Alerts (alert, error, warning, info) close themselves after the
 * display's default time; messages and panels stay until removed. A panel carries a gauge: a
 * running one, or (actions 1) one that follows the progress reported to it.
 */
public class AlertScreen extends Alert2 {

    private AlertScreen(String text, AlertType type, int progress, boolean timed) {
        super(text, type, progress);
        if (timed) {
            setTimeout(getDefaultTimeout());
        }
    }

    public static AlertScreen createAlert(String text) {
        return new AlertScreen(text, AlertType.ALARM, 0, true);
    }

    public static AlertScreen createError(String text) {
        return new AlertScreen(text, AlertType.ERROR, 0, true);
    }

    public static AlertScreen createWarning(String text) {
        return new AlertScreen(text, AlertType.WARNING, 0, true);
    }

    public static AlertScreen createInfo(String text) {
        return new AlertScreen(text, AlertType.INFO, 0, true);
    }

    /** A message that stays until a command closes it. */
    public static AlertScreen createMessage(String text) {
        return new AlertScreen(text, AlertType.CONFIRMATION, 0, false);
    }

    /**
     * A panel that stays until removed.
     *
     * @param actions 1 for a gauge that follows the progress; otherwise a running gauge
     */
    public static AlertScreen createPanel(String text, int actions) {
        return new AlertScreen(text, null, actions == 1 ? 2 : 1, false);
    }

    /** The total amount of work has become known. */
    public final void start(long total) {
        setMaximum(total);
    }

    /** The amount of work done so far. */
    public final void end(long done) {
        setProgress(done);
    }
}
