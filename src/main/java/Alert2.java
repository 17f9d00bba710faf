import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * An alert that can carry a progress indicator: a panel with a determinate gauge follows the
 * progress reported to it (total, then the amount done), one with a running gauge just waits.
 */
public class Alert2 extends Alert implements TimeListener {

    /** The gauge range; long amounts are scaled into it. */
    private static final int STEPS = 100;

    private javax.microedition.lcdui.Gauge gauge = null;
    private long total = 0;
    private long done = 0;

    /**
     * @param progress 0 no indicator, 1 a running (indeterminate) gauge, 2 a determinate gauge
     */
    public Alert2(String text, AlertType type, int progress) {
        super(null, text, null, type);
        if (progress == 1) {
            gauge = new javax.microedition.lcdui.Gauge(null, false, javax.microedition.lcdui.Gauge.INDEFINITE,
                    javax.microedition.lcdui.Gauge.CONTINUOUS_RUNNING);
        } else if (progress == 2) {
            gauge = new javax.microedition.lcdui.Gauge(null, false, STEPS, 0);
        }
        if (gauge != null) {
            try {
                setIndicator(gauge);
            } catch (IllegalArgumentException e) {
                // a device that refuses the indicator shows the alert without it
            }
        }
        setTimeout(Alert.FOREVER);
    }

    /** Sets the total amount of work; a total of 0 or less leaves the gauge empty. */
    public final void setMaximum(long max) {
        synchronized (this) {
            total = max;
        }
        update();
    }

    /** Sets the amount of work done so far. */
    public final void setProgress(long value) {
        synchronized (this) {
            done = value;
        }
        update();
    }

    /** Adds to the amount of work done so far. */
    public final void advance(long amount) {
        synchronized (this) {
            done += amount;
        }
        update();
    }

    public final void setTotal(long max) {
        setMaximum(max);
    }

    public final void startProgress(long max) {
        setMaximum(max);
    }

    public final void endProgress(long value) {
        setProgress(value);
    }

    public final void onStart(long max) {
        setMaximum(max);
    }

    public final void onEnd(long value) {
        setProgress(value);
    }

    private void update() {
        javax.microedition.lcdui.Gauge g = gauge;
        if (g == null || g.getMaxValue() == javax.microedition.lcdui.Gauge.INDEFINITE) {
            return;
        }
        int value;
        synchronized (this) {
            if (total <= 0) {
                value = 0;
            } else if (done >= total) {
                value = STEPS;
            } else {
                value = (int) ((done < 0 ? 0 : done) * STEPS / total);
            }
        }
        g.setValue(value);
    }
}
