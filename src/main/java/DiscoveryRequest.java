import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A REST request for the content metadata.
 * 
 */
public final class DiscoveryRequest extends AbstractSyncHandler {

  /** Information about queue of not ready metadata entries. */
  private Vector pending = null;

  /**
   * Constructs new REST request envelope object.
   * @param handler
   *          to notify when the data is available
   * @param item
   *          the item to request
   */
  public DiscoveryRequest(final ItemKey item, final StatusListener handler) {
    super(handler);
    this.pending = new Vector();
    
    Vector itemList = new Vector();
    itemList.addElement(item);

    // Requests the item together with the 1 argument.
    XmlElement restMessage = RequestBuilder.build(itemList, new Vector(), true, 1);

    ContainerNode container =
        new ContainerNode(item.getExtra(), item.getNamespace(), this);
    
    XmlElement envelope = new XmlElement("dp:discoveryRequest");
    
    envelope.addChild(restMessage);
    container.addChild(envelope);
    this.submit(container);

  }

  /**
   * Constructs new REST request object using given node as parameter.
   * @param target
   *          a node that defines a new REST root
   * @param handler
   *          an object that implements event handler interfaces
   */
  public DiscoveryRequest(final TreeNode target, final StatusListener handler) {
    super(handler);
    this.pending = new Vector();
    
    ItemKey newRoot = target.toLocator();
    // The node title is carried in the key's extra, which is the field other code uses for the
    // server address.
    newRoot.setExtra(target.getTitle());
    Vector itemList = new Vector();
    itemList.addElement(newRoot);

    // Nodes with no attributes or no children use the variant with flag and depth; nodes that
    // already have children use the plain variant.
    XmlElement restMessage = target.getData() == null
        || !target.hasChildren()
        ? RequestBuilder.build(itemList, new Vector(), true, 1) : RequestBuilder.build(itemList, new Vector());

    ContainerNode container = new ContainerNode(target.getTitle(), target.getNamespace(), this);
    XmlElement envelope = new XmlElement("dp:discoveryRequest");

    envelope.addChild(restMessage);
    container.addChild(envelope);
    this.submit(container);
  }

  /**
   * Collects the data keys of the node and its descendants whose metadata is
   * missing or has a different label.
   * @param node
   *          node to scan
   */
  private void collectUnknown(final TreeNode node) {

    ItemKey key = node.getData();
    if (key != null) {
      ContentSpec descr = (ContentSpec) StoreRegistry.getMdStore().lookup(key);
      // Metadata counts as known only when its label equals the key's label.
      boolean findByLabel = descr != null && descr.getLabel() != null
          && descr.getLabel().equals(key.getLabel());
      if (!findByLabel) {
        // Falls back to the channel lookup; here a key with no label accepts any non-null label.
        descr = findChannel(key);
        findByLabel = descr != null && descr.getLabel() != null
            && (key.getLabel() == null || descr.getLabel().equals(key.getLabel()));
      }
      if (!findByLabel) {
        // Keys still not found are queued and requested in processPending.
        this.pending.addElement(key);
      }
    }

    Vector children = node.getChildList();

    if (children != null && !children.isEmpty()) {
      Enumeration e = children.elements();
      while (e.hasMoreElements()) {
        collectUnknown((TreeNode) e.nextElement());
      }
    }
  }

  public final void addItem(final TagSet item) {
  }

  public final void addList(final ObjectList nodes) {
  }

  public final void addResult(final TreeNode node) {
    this.collectUnknown(node);
    super.addResult(node);
  }

  public final void removeResult(final TreeNode node) {
  }

  /**
   * Sends all scheduled registered REST requests.
   * @param cancel a dispatcher for possible cancellation for this logical task
   * @param sent whether the session is to be notified first
   */
  protected final void processPending(final CancellableTask cancel, final boolean sent) {

    // The session is told first, before any follow-up requests are queued.
    if (sent) {
      this.listener.onFinished(false);
    }

    if (!this.pending.isEmpty()) {
      // Pending keys are grouped so each group goes out as one request, and the queue is cleared
      // so keys are not requested twice.
      Hashtable h = CollectionUtil.groupByKey(this.pending);
      Enumeration e = h.keys();
      while (e.hasMoreElements()) {
        StringPair key = (StringPair) e.nextElement();
        Vector tmp = (Vector) h.get(key);
        this.insertRequest(key, RequestBuilder.build(new Vector(), tmp, true, 0));
      }
      this.pending.removeAllElements();
    }
    super.processPending(cancel, sent);
  }
}
