/**
 * Tells the content's report URI that content was installed, downloaded or deleted (the event
 * type), naming the purchase and its variant.
 */
public final class InstallationReportTask extends EventBase {
    private final ItemKey key;
    private final Variant variant;
    private final short type;

    public InstallationReportTask(String uri, String namespace, ItemKey key, Variant variant, short type) {
        super(uri, namespace);
        this.key = key;
        this.variant = variant;
        this.type = type;
    }

    /**
     * Sets who hears when the report has gone or failed.
     */
    public final void addTo(TaskListener listener) {
        setStateListener(listener);
    }

    protected final void assembleRequest(XmlElement root) {
        XmlElement report = new XmlElement("stp:installationReport");
        report.setAttribute("code", Integer.toString(type));
        report.setAttribute("clientId", Settings.getString((short) 120));
        if (key != null) {
            report.setAttribute("id", key.getId());
            report.setAttribute("namespace", key.getNamespace());
        }
        if (variant != null) {
            report.setAttribute("variant", variant.getId());
        }
        root.addChild(report);
    }

    protected final QueryRequest createContext() {
        return new QueryResponseParser(this);
    }
}
