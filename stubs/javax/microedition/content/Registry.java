/*
 * Stand-in for JSR-211's registry of content handlers, which no registry serves. The host (the
 * phone) hands links to the program: here each application class has one server, made when the
 * host or the program first asks for it.
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry {
    private static final Hashtable servers = new Hashtable();

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        if (classname == null) {
            throw new ContentHandlerException("no handler");
        }
        synchronized (servers) {
            ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
            if (server == null) {
                server = new ContentHandlerServer();
                servers.put(classname, server);
            }
            return server;
        }
    }
}
