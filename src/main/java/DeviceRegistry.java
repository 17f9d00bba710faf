import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the ad services the catalog shows, one per channel, and observes the analytics session:
 * it builds an ad fetch for each service and hands the fetched ads back to it.
 */
public final class DeviceRegistry {

    private static DeviceRegistry instance;

    /** channel key -> node of its ad service */
    private final Hashtable nodes = new Hashtable();

    /** channel key -> ad service */
    private final Hashtable services = new Hashtable();

    /** fetch id -> ad service waiting for its ads */
    private final Hashtable pending = new Hashtable();

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * Returns the node of the ad service for a channel, creating the service the first time.
     * The service's spot is described by the channel's id.
     */
    public final synchronized TreeNode openService(ItemKey channel) {
        TreeNode node = (TreeNode) nodes.get(channel);
        if (node == null) {
            ChannelNameList channels = new ChannelNameList();
            channels.addName(channel.getId());
            AdCollection spot = (AdCollection) ServiceFactory.getInstance().createDescriptor(4);
            spot.add(channels);
            NamedContentSource service = new NamedContentSource(channel.getId(), spot);
            node = new TreeNode(service.getId(), service.getNamespace());
            node.setData(ItemKey.of(service));
            nodes.put(channel, node);
            services.put(channel, service);
            // A new service asks for its ads at once, the way SessionManager.refresh asks for all.
            if (SessionManager.getInstance().getSession() != null) {
                TaskManager.getInstance().addTask(new Dispatcher(discoverServices()));
            }
        }
        return node;
    }

    /**
     * Builds one ad fetch for every service that is not already waiting for ads.
     */
    public final synchronized Vector discoverServices() {
        Vector fetches = new Vector();
        for (Enumeration e = services.elements(); e.hasMoreElements();) {
            NamedContentSource service = (NamedContentSource) e.nextElement();
            if (!pending.contains(service)) {
                AdFetchRequest fetch = (AdFetchRequest) ServiceFactory.getInstance().createProtocolItem(19);
                fetch.setAdSpot(service.getConfig());
                pending.put(new Integer(fetch.getId()), service);
                fetches.addElement(fetch);
            }
        }
        return fetches;
    }

    /**
     * The ads fetched for one request (the list is sized by the request id); the first one goes
     * to the service that asked.
     */
    public final void handleResponse(ItemList2 ads, int status) {
        NamedContentSource service;
        synchronized (this) {
            service = (NamedContentSource) pending.remove(new Integer(ads.getMaxSize()));
        }
        if (service != null && ads.size() > 0) {
            service.setResources(ads.get(0));
        }
    }

    /**
     * A request ended without ads.
     */
    public final synchronized void releaseHandle(int handle) {
        pending.remove(new Integer(handle));
    }

    public final synchronized void releaseAll() {
        pending.clear();
        services.clear();
        nodes.clear();
    }
}
