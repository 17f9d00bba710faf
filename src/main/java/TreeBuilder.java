/*
 * Requests item trees, gathers the returned nodes, then sizes, prunes, sorts and stores them in
 * the plain store. Constructors queue requests per StringPair key and flush them; each returned
 * node arrives in removeResult, which files it as special when its locator was earlier collected
 * as a leaf and as regular otherwise, and collects its kind-4 descendants into pendingItems and
 * leafIds. processPending requests those leaves, and a terminal status in notifyComplete turns the
 * collected nodes into stored entries. A node's order value serves as its size throughout.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the item tree from the results of its requests.
 */
public final class TreeBuilder extends AbstractSyncHandler {

    private Vector regularItems = new Vector();  // Contains all regular items
    private Vector leafIds = new Vector();       // Contains all items that are leaves
    private MatchRule filter;
    private boolean sortResults = true;
    /**
     * Set only by the single-key constructor; then the plain store is not cleared and nodes are
     * not added under a root.
     */
    private boolean singleItem = false;
    private Vector specialItems = new Vector();  // Contains all special items
    /**
     * Leaf keys awaiting follow-up requests; filled by removeResult, drained into requests by
     * processPending, emptied by reset.
     */
    private Vector pendingItems = new Vector();

    /**
     * Constructor for multiple item ids.
     */
    public TreeBuilder(Vector itemIds, MatchRule match, StatusListener statusListener) {

        super(statusListener);

        this.filter = match;

        // Singleness follows the id count, not the number of groups.
        boolean isSingle = itemIds.size() == 1;

        Hashtable grouped = CollectionUtil.groupByKey(itemIds);
        Enumeration keys = grouped.keys();
        while (keys.hasMoreElements()) {
            StringPair key = (StringPair) keys.nextElement();
            Vector list = (Vector) grouped.get(key);
            // Each group gets a leaf batch and a filtered batch, all queued before flushRequests.
            Vector basic = RequestBuilder.buildLeafRequests(list, new Vector(), true, 0);
            insertRequest(key, basic);
            Vector extended = RequestBuilder.buildRequests(list, this.filter, 0, isSingle, true);
            insertRequest(key, extended);
        }

        markForced(false);

        flushRequests();
    }

    /**
     * Constructor for a single item key.
     */
    public TreeBuilder(ItemKey key, MatchRule matchRule, int strategy, StatusListener statusListener) {
        super(statusListener);

        this.filter = matchRule;

        boolean isSingle = true; // Single item
        this.singleItem = true;

        // Only strategy 0 sorts results; other strategies keep the returned order.
        sortResults = (strategy == 0);

        Vector keys = new Vector(1);
        keys.addElement(key);

        Vector other = null;
        boolean get = false;

        other = RequestBuilder.buildRequests(keys, this.filter, strategy, isSingle, get);

        insertRequest(new StringPair(key.getExtra(), key.getNamespace()), other);

        markForced(false);

        flushRequests();
    }

    /**
     * Extract leaf nodes
     */
    private void collectNodes(TreeNode item, Vector bylineItems) {
        // Each leaf (kind 4) is recorded with its title as the locator's extra, both in the
        // caller's list and in leafIds; recursion goes into every child, a leaf's children
        // included.
        if (item.getKind() == 4) {
            // Itemkey's extra should be the name by which this will be
            // shown to the user
            ItemKey itemKey = item.toLocator();
            itemKey.setExtra(item.getTitle());
            bylineItems.addElement(itemKey);
            leafIds.addElement(itemKey);
        }
        Vector children = item.getChildList();
        if (children != null) {
            Enumeration en = children.elements();
            while (en.hasMoreElements()) {
                collectNodes((TreeNode) en.nextElement(), bylineItems);
            }
        }
    }

    private void wrapPartialChildren(TreeNode item) {
        // Level is compared with the kind-0 child count: level 10 with 4 such children adds a
        // kind-2 "_MH" child whose counter holds 4; zero children or a count of 10 or more adds
        // nothing.
        int itemCount = item.getLevel();

        int leavesCount = 0;
        if (item.getChildList() == null) {
            return;
        }

        for (int n = 0; n < item.getChildList().size(); n++) {
            TreeNode child = (TreeNode) item.getChildList().elementAt(n);
            if (child.getKind() == 0) {
                leavesCount++;
            }
        }

        if (leavesCount > 0 && (leavesCount < itemCount)) {
            String secId0 = item.getId() + "_MH";

            CounterRecord counterChannel = new CounterRecord(secId0, item.getNamespace());
            counterChannel.setCount(leavesCount);
            TreeNode subItem = new TreeNode(secId0, item.getNamespace());
            subItem.setData(counterChannel.toLocator());
            subItem.setTitle(item.getTitle());
            subItem.setKind((short) 2);

            channels.addElement(counterChannel);

            item.addChild(subItem);
        }
    }

    private static int computeTotalSize(TreeNode item) {
        // A leaf takes its size from its stored counterpart, or 0 when none is stored, which makes
        // pruneEmpty drop it.
        if (item.getKind() == 4) {
            TreeNode reference = StoreRegistry.getPlainStore().findEntry(item.toLocator());

            if (reference != null) {
                item.setOrder(reference.getOrder());
                return item.getOrder();
            }
            else {
                return 0;
            }
        }

        // Other nodes add the sizes of kind-1 and kind-4 children to their own and keep the total:
        // order 0 with stored leaves of 3 and 5 becomes 8.
        int sum = 0;

        sum += item.getOrder();

        Vector children = item.getChildList();

        if (children == null) {
            return sum;
        }

        for (Enumeration en = children.elements(); en.hasMoreElements();) {
            TreeNode node = (TreeNode) en.nextElement();
            if (node.getKind() == 1 || node.getKind() == 4) {
                sum += computeTotalSize(node);
            }
        }
        item.setOrder(sum);
        return sum;
    }

    private void pruneEmpty(Vector children) {
        if (children != null && !children.isEmpty()) {
            // Walking backwards keeps unvisited indexes valid after a removal. Kind-0 nodes always
            // stay; other nodes of size 0 are removed, and sized kind-1 nodes are pruned
            // recursively.
            for (int k = children.size() - 1; k >= 0; k--) {
                TreeNode item = (TreeNode) children.elementAt(k);
                if (item.getKind() == 4) {    // Leaf item
                    if (item.getOrder() == 0) {   // Expunge leaf item, because it was not found in the store
                        children.removeElementAt(k);
                    }
                }
                else if (item.getKind() != 0 && item.getOrder() == 0) {
                    children.removeElementAt(k);
                }
                else if (item.getKind() == 1) {
                    Vector childList = item.getChildList();
                    pruneEmpty(childList);
                    item.setChildren(childList);
                }
            }
        }
    }

    private static void sortChildren(Vector children) {
        if (children != null && !children.isEmpty()) {
            // Sorting goes depth-first; for a leaf the stored entry's children are sorted instead.
            for (Enumeration en = children.elements(); en.hasMoreElements();) {
                TreeNode item = (TreeNode) en.nextElement();
                TreeNode newItem = null;
                if (item.getKind() == 4) {    // Leaf item, find corresponding tree item from the store
                    newItem = StoreRegistry.getPlainStore().findEntry(item.toLocator());
                }
                else {
                    newItem = item;
                }

                if (newItem != null && newItem.getKind() == 1) {
                    Vector childList1 = newItem.getChildList();
                    sortChildren(childList1);
                    newItem.setChildren(childList1);
                }
            }

            if (children.size() == 1) {
                return;
            }

            // Sort children
            for (int i = 1; i < children.size(); i++) {
                // Bubble sort putting playable nodes ahead of others and larger sizes first among
                // playable ones: sizes [2, 7] become [7, 2]. Swaps need a strict difference, so
                // equal sizes and non-playable nodes keep their relative order.
                for (int j = children.size() - 1; j >= i; j--) {
                    TreeNode target = (TreeNode) children.elementAt(j);
                    TreeNode sub = (TreeNode) children.elementAt(j - 1);
                    boolean swap = false;

                    swap = !isPlayable(target) && isPlayable(sub);
                    if (!swap) {
                        swap = isPlayable(target) && isPlayable(sub) && (target.getOrder() > sub.getOrder());
                    }

                    if (swap) {
                        // Swap nodes
                        children.setElementAt(target, j - 1);
                        children.setElementAt(sub, j);
                    }
                }
            }
        }
    }

    private static boolean isPlayable(TreeNode item) {
        // Playable means a leaf or a kind-1 node with no parent.
        return item.getKind() == 4
                || (item.getKind() == 1 && item.getParent() == null);
    }

    protected final void notifyComplete(int status) {

        if (isTerminalCode(status)) {
            if (!singleItem) {
                // In multi-item mode the plain store is emptied and a fresh "search_root" node
                // stored before results go in.
                StoreRegistry.getPlainStore().clear();
                TreeNode root = new TreeNode("search_root", "<internal>");
                StoreRegistry.getPlainStore().putEntry(root);
            }

            // First, compute the sizes of special items and store them
            for (Enumeration en = specialItems.elements(); en.hasMoreElements();) {
                TreeNode item = (TreeNode) en.nextElement();
                // Special items are stored before regular ones are sized, so regular leaves find
                // their sizes in the store.
                computeTotalSize(item);
                StoreRegistry.getPlainStore().putEntry(item);
            }

            for (Enumeration en = regularItems.elements(); en.hasMoreElements();) {
                TreeNode item = (TreeNode) en.nextElement();
                computeTotalSize(item);
            }

            // then remove items that were not found
            pruneEmpty(regularItems);

            // then execute ordering of items
            if (sortResults) {
                sortChildren(regularItems);
            }

            TreeNode rootTreeNode = StoreRegistry.getPlainStore().findEntry(ChannelManager.ROOT_ID);
            for (Enumeration en = regularItems.elements(); en.hasMoreElements();) {
                TreeNode item = (TreeNode) en.nextElement();

                // When an entry with the same locator is stored, its children are merged in and
                // its order, data and level replace the new node's.
                TreeNode reference = StoreRegistry.getPlainStore().findEntry(item.toLocator());
                if (reference != null) {
                    TreeNode o = item;
                    TreeNode n = reference;

                    Vector oldBiAppCookie = n.getChildList();
                    Vector newBiAppCookie = o.getChildList();

                    if (oldBiAppCookie != null && !oldBiAppCookie.isEmpty()) {
                        // If we have nodes
                        TreeNode lastAppCookie = (TreeNode) oldBiAppCookie.lastElement();
                        // A trailing "_MH" child from wrapPartialChildren is dropped so it is not
                        // carried over.
                        if (lastAppCookie.getId().equals(n.getId() + "_MH")) {
                            oldBiAppCookie.removeElementAt(oldBiAppCookie.size() - 1);
                        }
                        // Add nodes to their right places
                        if (newBiAppCookie == null) {
                            newBiAppCookie = new Vector();
                        }

                        // Stored children missing from the new list go back at their old index:
                        // stored [a, b] and new [b, c] give [a, b, c].
                        for (int k = 0; k < oldBiAppCookie.size(); k++) {
                            if (!newBiAppCookie.contains(oldBiAppCookie.elementAt(k))) {
                                newBiAppCookie.insertElementAt(oldBiAppCookie.elementAt(k), k);
                            }
                        }
                    }

                    o.setOrder(n.getOrder());
                    o.setData(n.getData());
                    o.setLevel(n.getLevel());
                    o.setChildren(newBiAppCookie);
                }
                // Sorted again as a one-element list so the merged children are ordered too.
                if (sortResults) {
                    Vector list = new Vector();
                    list.addElement(item);
                    sortChildren(list);
                }

                if (singleItem) {
                    item.setChecksum("<demo numero>");
                }

                if (!singleItem) {
                    rootTreeNode.addChild(item);
                }

                // The "_MH" counter child is added only when exactly one regular item came back.
                if (regularItems.size() == 1) {
                    wrapPartialChildren(item);
                }
                StoreRegistry.getPlainStore().putEntry(item);
            }
            StoreRegistry.getPlainStore().putEntry(rootTreeNode);
        }
        super.notifyComplete(status);
    }

    public final void addList(ObjectList list) {
        // Left empty intentionally
    }

    public final void addItem(TagSet item) {
        // Left empty intentionally
    }

    public final void removeResult(TreeNode item) {

        // Data is copied from the entry in results with the same locator before the node is
        // classified.
        ItemKey iKey = item.toLocator();

        TreeNode originalItem = null;
        // Find the matching requested item
        for (Enumeration en = results.elements(); en.hasMoreElements();) {
            TreeNode originalItemTemp = (TreeNode) en.nextElement();

            if (originalItemTemp.toLocator().equals(iKey)) {
                originalItem = originalItemTemp;
                break;
            }
        }

        if (originalItem != null) {
            item.setData(originalItem.getData());
        }

        // A node collected as a leaf from an earlier result becomes special; collectNodes then
        // queues its own leaves.
        if (leafIds.contains(item.toLocator())) {
            specialItems.addElement(item);
        }
        else {
            regularItems.addElement(item);
        }
        collectNodes(item, pendingItems);
    }

    protected final void processPending(CancellableTask task, boolean reset) {
        Hashtable grouped = CollectionUtil.groupByKey(pendingItems);
        Enumeration keys = grouped.keys();
        while (keys.hasMoreElements()) {
            StringPair key = (StringPair) keys.nextElement();
            Vector list = (Vector) grouped.get(key);
            // leaf item data
            Vector leaves = RequestBuilder.buildLeafRequests(list, new Vector(), true, 0);
            insertRequest(key, leaves);
            // Same two batches as the multi-id constructor, with isSingle always false.
            Vector others = RequestBuilder.buildRequests(list, this.filter, 0, false, true);
            insertRequest(key, others);
        }
        super.processPending(task, reset);
    }

    protected final void reset(CancellableTask task) {
        super.reset(task);
        // Clearing after the superclass reset keeps leaves gathered before it out of later
        // requests.
        pendingItems.removeAllElements();
    }
}
