import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ContainerNode holds child elements and hands them to its owner.
 */
public final class ContainerNode extends EventBase {

    private Vector children = new Vector();
    private AbstractSyncHandler owner;
    private static boolean firstLoad = true;

    private boolean loaded = true;

    public ContainerNode(String id, String name, AbstractSyncHandler owner) {
        super(id, name);
        if (owner == null) {
          throw new IllegalArgumentException();
        }
        this.owner = owner;
        setProgressListener(owner);
    }

    public final void addChild(XmlElement child)
    {
        children.addElement(child);
    }
    
    public final boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Forwards a changed child, unless the owner is a TopicBrowser.
     */
    protected final void notifyChange(XmlElement child) {
        if (owner instanceof TopicBrowser) {
            return;
        }
        RequestBuilder.appendRequest(getToken(), child);
    }

    protected final QueryRequest createContext() {
        NcdResponseParser context = new NcdResponseParser(this);
        context.setContentSink(owner);
        return context;
    }

    protected final void visitChildren(XmlElement parent)
    {
        for (Enumeration iter = children.elements(); iter.hasMoreElements();)
        {
            XmlElement child = (XmlElement)iter.nextElement();
            parent.addChild(child);
        }
    }

    protected final void readFrom(InputStream in) {
        SignedXmlVerifier verifier = new SignedXmlVerifier();
        stream = verifier.getVerifiedStream(in);
        loaded = verifier.verify();
        //if the first load fails verification, ask the user
        //whether to go on
        if (!loaded && firstLoad) {
            if(ScreenDialog.confirmResource(Strings.getString(188),
                    ScreenDialog.SEARCH_ACTION | ScreenDialog.OPTIONS_ACTION)) {
                //since this is the first load and the user
                //has allowed it, we dont want to ask again
                firstLoad = false;
            } else {
                cancel();
            }
        }
    }
}
