import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>Namespace</code> class is a named group of
 * <code>ServerSession</code> objects that can be kept in persistent storage.
 *
 */
public final class Namespace implements Persistable
{
    /**
     * Cache of loaded namespaces keyed by namespace name, shared by forName(), loadAll(),
     * saveAll() and clearAll(); only clearAll() is synchronized.
     */
    private static Hashtable namespaces = new Hashtable();

    /** The name of the namespace */
    private String name;

    /** The set of servers belonging to this namespace. */
    private Hashtable servers = new Hashtable();

    /** The host address.  */
    private String host = null;

    /** The path.  */
    private String path = null;

    /** The realm.  */
    private String realm = null;

    /** The user.  */
    private String user = null;

    /**
     * Sets the host address.
     *
     * @param host The host address.
     */
    public final void setHost(String host)
    {
        this.host = host;
    }

    /**
     * Sets the path.
     *
     * @param path The path.
     */
    public final void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Sets the realm.
     *
     * @param realm The realm.
     */
    public final void setRealm(String realm)
    {
        this.realm = realm;
    }

    /**
     * Sets the user.
     *
     * @param user The user.
     */
    public final void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Returns the host address.
     *
     * @return The host address.
     */
    public final String getHost()
    {
        return host;
    }

    /**
     * Returns the path.
     *
     * @return The path.
     */
    public final String getPath()
    {
        return path;
    }

    /**
     * Returns the realm.
     *
     * @return The realm.
     */
    public final String getRealm()
    {
        return realm;
    }

    /**
     * Returns the user.
     *
     * @return The user.
     */
    public final String getUser()
    {
        return user;
    }

    /**
     * Public no-argument constructor so the store can create an instance before readFrom() fills
     * in the name and fields.
     */
    public Namespace()
    {
        // empty
    }

    /**
     * Constructor that accepts a string with the namespace name.
     *
     * @param name the name of the namespace.
     */
    private Namespace(String name)
    {
        this.name = name;
    }

    /**
     * Returns the name of this namespace.
     *
     * @return The name of this namespace.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Returns the <code>ServerSession</code> object for the specified <code>url</code>,
     * ignoring any query part and a trailing slash.
     * If the corresponding object doesn't exist it creates a new one.
     *
     * @param url The URL that identifies the server.
     * @return the server corresponding to the specified <code>url</code>
     */
    public final ServerSession getServer(String url)
    {
        // The URL is decoded before validation, so a URL that decodes to null or to an empty
        // string is rejected the same as one passed in empty.
        if ((url = Encoder.decode(url)) == null || url.length() == 0)
        {
            throw new IllegalArgumentException("Namespace.getServer()");
        }
        // Everything from the last '?' on is dropped, so "a/b/?x=1" and "a/b" map to the same
        // server entry.
        int sep = url.lastIndexOf('?');
        if (sep != -1)
        {
            url = url.substring(0, sep);
        }
        // Only one trailing slash is removed: "a/b//" becomes "a/b/" and stays a different key
        // from "a/b".
        if (url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }
        ServerSession server = (ServerSession) servers.get(url);
        if (server == null)
        {
            server = new ServerSession(url);
            servers.put(url, server);
        }
        // Re-linking on every call keeps the server pointing at this namespace even if it was
        // created or loaded elsewhere.
        server.setNamespace(this);
        return server;
    }

    /**
     * Returns the ServerSession object for the specified namespace name and URL.
     *
     * @return the <code>ServerSession</code> corresponding to the spec. <code>url</code>.
     */
    public static ServerSession findServer(String nsName, String url)
    {
        // forName() never returns null; an unknown name yields a new empty namespace, so this
        // always returns a server.
        Namespace ns = forName(nsName);
        return ns.getServer(url);
    }

    /**
     * Returns the set of servers belonging to this namespace.
     * If this namespace instance doesn't have any servers
     * it returns an empty Hashtable object.
     *
     * @return  the Hashtable with all servers for this namespace.
     */
    public final Hashtable getServers()
    {
        // The live table is returned, not a copy; changes by the caller change this namespace.
        return servers;
    }

    /**
     * Returns the key for the given namespace to use in the store:
     * <em>ns_&lt;hash&gt;</em>, where <em>&lt;hash&gt;</em> is the
     * hashcode of the given namespace name.
     * 
     * @param name The name of the namespace
     * @return  a string to be used as a key in the store for the given namespace name.
     */
    private static String namespaceKey(String name)
    {
        // Distinct names with equal hash codes get the same key and so overwrite each other's
        // store; "ns_" is the prefix loadAll() and clearAll() match on.
        return new StringBuffer().append("ns_").append(name.hashCode()).toString();
    }

    /**
     * Loads all the stored namespaces if none is loaded yet.
     *
     * @return  a Hashtable with all the Namespaces.
     */
    public static Hashtable loadAll()
    {
        // Loading runs only while the cache is empty; once forName() has cached any namespace,
        // stored ones that were not asked for are not loaded here.
        if (namespaces.isEmpty())
        {
            StoreManager man = StoreManager.getInstance();
            Vector stores = man.listStores();
            Enumeration stoEnum = stores.elements();
            while (stoEnum.hasMoreElements())
            {
                String store = (String) stoEnum.nextElement();
                if (store != null && store.startsWith("ns_"))
                {
                    try
                    {
                        Namespace n = (Namespace) man.load(store);
                        if (namespaces == null)
                        {
                            namespaces = new Hashtable();
                        }
                        // The cache is keyed by the name read from the stream, not by the store
                        // key.
                        namespaces.put(n.name, n);
                    }
                    catch (StoreException se)
                    {
                        // skip stores that cannot be loaded
                    }
                }
            }
        }
        return namespaces;
    }

    /**
     * Cleans up all the namespace data to start from scratch.
     */
    public static synchronized void clearAll()
    {
        StoreManager man = StoreManager.getInstance();
        Vector stores = man.listStores();
        Enumeration stoEnum = stores.elements();
        while (stoEnum.hasMoreElements())
        {
            String store = (String) stoEnum.nextElement();
            // Unlike loadAll(), a null store name here throws NullPointerException.
            if (store.startsWith("ns_"))
            {
                man.delete(store);
            }
        }
        // The cache is replaced after the stores are deleted, so previously loaded Namespace
        // objects are no longer reachable through forName().
        namespaces = new Hashtable();
    }

    /**
     * If the specified namespace name is already present
     * in the list of namespaces it just returns that namespace.
     * Otherwise, it'll first try to fetch it from persistent storage.
     * If nothing is found, then it will return a new Namespace
     * with the specified name.
     *
     * @param name the namespace name to be loaded.
     * @return a complete <code>Namespace</code> object corresponding to the spec. name.
     */
    public static Namespace forName(String name)
    {
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("Namespace.loadNamespace");
        }
        Namespace namespace = null;

        // Lookup order is cache, then store, then a new instance; whichever is found is cached, so
        // later calls return the same object.
        if (namespaces != null)
        {
            namespace = (Namespace) namespaces.get(name);
        }

        if (namespace != null)
        {
            return namespace;
        }

        if (namespaces == null)
        {
            namespaces = new Hashtable();
        }

        // Look if there's a store for the namespace with the specified name.
        try
        {
            StoreManager man = StoreManager.getInstance();
            // A failed or empty load falls through to creating a new namespace, which replaces
            // nothing in the store until saveAll() runs.
            if ((namespace = (Namespace) man.load(namespaceKey(name))) != null)
            {
                namespaces.put(name, namespace);
                return namespace;
            }
        }
        catch (StoreException se) {}

        // create new namespace
        Namespace n = new Namespace(name);
        namespaces.put(name, n);
        return n;
    }

    /**
     * Saves ALL the namespaces into the persistent store.
     */
    public static void saveAll()
    {
        if (namespaces != null)
        {
            Enumeration e = namespaces.elements();
            while (e.hasMoreElements())
            {
                Namespace namespace = (Namespace) e.nextElement();
                // Each namespace is saved under the key derived from its name, matching the key
                // forName() loads from.
                String key = namespaceKey(namespace.name);
                try
                {
                    StoreManager man = StoreManager.getInstance();
                    man.save(key, namespace);
                }
                catch (StoreException se)
                {
                    // skip namespaces that cannot be saved
                }
            }
        }
    }

    // Persistable implementation
    /**
     * Returns a non-zero ID for objects of type <code>Namespace</code>.
     *
     * @return an ID used to identify the actual type.
     */
    public final short getTypeCode()
    {
        // Type code that identifies Namespace records in the store; it must not change once data
        // has been saved, and must differ from other Persistable codes such as 0x2005.
        return 0x2002;
    }

    /**
     * Loads a <code>Namespace</code> object saved by <code>writeTo()</code>
     * with the same sequence of data. 
     *
     * @param in the input stream.
     * @throws <code>IOException</code> If reading from the stream fails for any reason.
     */
    public final void readFrom(InputStream in) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        // Fields are read in exactly the order writeTo() writes them: name, host, path, user,
        // realm, servers.
        name = (String) ObjectCodec.readObject(din);
        host = (String) ObjectCodec.readObject(din);
        path = (String) ObjectCodec.readObject(din);
        user = (String) ObjectCodec.readObject(din);
        realm = (String) ObjectCodec.readObject(din);
        servers = (Hashtable) ObjectCodec.readObject(din);
        // Set namespace to child servers (links to parent)
        Enumeration e = servers.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            ServerSession server = (ServerSession) servers.get(key);
            server.setNamespace(this);
        }
    }

    /**
     * Stores this <code>Namespace</code> object to the output stream,
     * to be read back with <code>readFrom()</code>.
     *
     * @param out the output stream.
     * @throws <code>IOException</code> If writing to the stream fails for any reason.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        // Write all the persistent data to the output stream
        DataOutputStream dout = new DataOutputStream(out);
        // Order must match readFrom(); adding a field means adding it at the same position in both
        // methods.
        ObjectCodec.writeObject(name, dout);
        ObjectCodec.writeObject(host, dout);
        ObjectCodec.writeObject(path, dout);
        ObjectCodec.writeObject(user, dout);
        ObjectCodec.writeObject(realm, dout);
        ObjectCodec.writeObject(servers, dout);
    }

    public final String toString()
    {
        String result = "Namespace: " + name + "\n";
        result += "  Servers:\n";
        Enumeration e = servers.elements();
        while (e.hasMoreElements())
        {
            result += "    " + e.nextElement() + "\n";
        }
        return result;
    }
}
