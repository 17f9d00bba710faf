/*
 * Requests topic lists for one root or for a set of categories and collects the returned TagSet
 * items into TagCache. Each request is filed under a key made of an extra and a namespace. A root,
 * and each list passed to addList, gets one request per tab key, and each category gets one
 * request named after it. Items from addItem wait in pendingItems until processPending for a
 * successful task moves them to matchedItems, each carrying the list stored for that task's key.
 * notifyComplete with a terminal status merges matchedItems into TagCache and saves it.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TopicBrowser extends AbstractSyncHandler {

    private static String[] tabKeys = { "new", "hot" };
    private CancellableTask currentItem = null;
    private Vector matchedItems = new Vector();
    // intermediate step: match with pending paths
    private Vector pendingItems = new Vector();
    /**
     * Maps each key pair to the ObjectList most recently stored for it by addList.
     */
    private Hashtable listsByKey = new Hashtable();

	public TopicBrowser(ItemKey root, StatusListener listener) {
		super(listener);
		StringPair key = new StringPair(root.getExtra(), root.getNamespace());
        Vector locators = new Vector();
        locators.addElement(root);
		for (int i = 0; i < TopicBrowser.tabKeys.length; i++) {
			insertRequest(key, RequestBuilder.buildRequest(TopicBrowser.tabKeys[i], 10, locators));
		}
	}

	public TopicBrowser(Vector categories, StatusListener listener) {
		super(listener);
		if (categories.isEmpty()) {
			throw new IllegalArgumentException();
		}
		for (Enumeration e = categories.elements(); e.hasMoreElements();) {
            TagSet listElm = (TagSet) e.nextElement();
            StringPair key = new StringPair(listElm.getExtra(), listElm.getNamespace());
            Vector locators = new Vector();
            // Each category's request targets the last element of its list.
            locators.addElement(listElm.getList().last());
            insertRequest(key, RequestBuilder.buildRequest(listElm.getName(), 10, locators));
		}
		flushRequests();
	}

    /**
     * Only ContainerNode tasks get a key. Any other task yields null.
     */
    private static StringPair keyFor(CancellableTask task) {
        StringPair result = null;
        if (task instanceof ContainerNode) {
            ContainerNode pathElement = (ContainerNode) task;
            result = new StringPair(pathElement.getUri(), pathElement.getToken());
        }
        return result;
    }

    protected final void reset(CancellableTask item) {
        super.reset(item);
        currentItem = item;
        StringPair key = keyFor(item);
        // If a list is already stored for the new task's key, items still pending from earlier
        // tasks are dropped.
        if (listsByKey.get(key) != null) {
            pendingItems.removeAllElements();
        }
    }

    protected void processPending(CancellableTask item, boolean failed) {
        // After a failed task, the pending items stay queued until the next reset or successful
        // task.
        if (!failed) {
            ObjectList list = (ObjectList) listsByKey.get(keyFor(item));
            for (Enumeration e = pendingItems.elements(); e.hasMoreElements();) {
                TagSet eventItem = (TagSet) e.nextElement();
                if (list != null) {
                    eventItem.setList(list);
                }
                matchedItems.addElement(eventItem);
            }
            pendingItems.removeAllElements();
        }
        super.processPending(item, failed);
    }

	public final void notifyComplete(int status) {
	    if (isTerminalCode(status)) {
	        Enumeration e = matchedItems.elements();
	        TagSet oldItem = null;
	        EventBase newItem = null;
	        while (e.hasMoreElements()) {
	            TagSet current = (TagSet) e.nextElement();
	            oldItem = TagCache.getInstance().find(current.getName(), current.getId(), current.getNamespace());
	            // If the cache already holds an entry with the same name, id and namespace, its
	            // list is kept in place of the new one before the put.
	            if (oldItem != null) {
	                current.setList(oldItem.getList());
	            }
	            TagCache.getInstance().put(current);
	        }
	        // Weights are normalized once, after all items are in the cache, and the cache is
	        // saved once.
	        TagCache.getInstance().normalizeWeights();
            TagCache.getInstance().save();
	    }
        super.notifyComplete(status);
    }

	public final void addItem(TagSet item) {
	    pendingItems.addElement(item);
	}

	public final void addList(ObjectList list) {
        // Each incoming list triggers one request per tab key for its last element, so a response
        // can lead to further requests.
        StringPair key = new StringPair(list.last().getExtra(), list.last().getNamespace());
        Vector locators = new Vector();
        locators.addElement(list.last());
        for (int i = 0; i < TopicBrowser.tabKeys.length; i++) {
            insertRequest(key, RequestBuilder.buildRequest(TopicBrowser.tabKeys[i], 10, locators));
        }
	    // When the running task is an EventBase with a list already stored under its uri and
	    // token, the new list is merged onto that one before it is stored under the new key.
	    if (this.currentItem != null && this.currentItem instanceof EventBase) {
	        EventBase eventItem = (EventBase) this.currentItem;
	        StringPair itemKey = new StringPair(eventItem.getUri(), eventItem.getToken());
	        ObjectList oldPath = (ObjectList) this.listsByKey.get(itemKey);
	        if (oldPath != null) {
	            list = ObjectList.merge(oldPath, list);
	        }
	    }
	    listsByKey.put(key, list);
	}

    public final void removeResult(TreeNode itemSet) {
        // do nothing
    }

}
