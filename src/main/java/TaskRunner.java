import java.util.Vector;

/**
 * Runs one step of a download or purchase in the background, selected
 * by the kind given to the constructor.
 */
public final class TaskRunner implements Runnable {

    private int kind = -1;
    private Purchase purchase;
    private DownloadTask task;
    private ContentVariantGroup variantGroup;
    private Callback2 callback;
    private String param;

    /**
     * Constructor used for starting a download or for steps on a purchase.
     */
    public TaskRunner(int kind, Purchase dr, ContentVariantGroup kl, String param) {
        this.kind = kind;
        this.purchase = dr;
        this.variantGroup = kl;
        this.param = param;
    }

    /**
     * Constructor used for steps on a running download.
     */
    public TaskRunner(int kind, DownloadTask jd, Callback2 jb, String param) {
        this.kind = kind;
        this.task = jd;
        this.callback = jb;
        this.param = param;
    }

    public final void run() {
        switch (kind) {
            case 0:
                DownloadTask jd = new DownloadTask(
                                           variantGroup,
                                           null,
                                           param);
                jd.start();
                break;
            case 1:
                purchase.onDownloadComplete();
                break;
            case 2:
                purchase.restore();
                break;
            case 3:
                purchase.reopenSession();
                break;
            case 4:
                purchase.finishPurchase();
                break;
            case 5:
                task.downloadNext();
                break;
            case 6:
                task.handleDownloadInfo(callback);
                break;
            case 7:
                purchase.checkLicense();
                break;
            case 8:
                task.downloadVariants((Vector)null);
                break;
            case 9:
                Purchase.enableSpinner();
                break;
            default: break;
        }
    }
}
