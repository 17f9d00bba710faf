import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Contains and maintains the state of network connections.
 */
public final class ConnectionManager {

  /**
   * Registers connections which are open.
   */
  private Vector connections;

  /**
   * State of the network: -1 unknown, 0 opened, 1 closed.
   */
  private static int networkState = -1;

  /**
   * Keep-alive connection held while no HTTP connection is registered.
   */
  private static HttpConnection pingConnection = null;
  
  /**
   * Returns the single instance, creating it on first use.
   * @return the <code>ConnectionManager</code> instance
   */
  public static ConnectionManager getInstance() {
    // Lazy creation without synchronization; two threads calling at the same time can create two
    // instances.
    if (instance == null) {
      instance = new ConnectionManager();
    }
    return instance;
  }

  /** Number of active HTTP connections. */
  private int openHttpCount = 0;

  /**
   * Single instance.
   */
  private static ConnectionManager instance;

  /** 
   * Current connection session object. 
   */
  private ResourceProvider currentSession = null;

  /**
   * Whether the keep-alive connection is opened when the last HTTP connection
   * is unregistered.
   */
  private boolean keepAlive = true;

  /**
   * Initializes the registry of open connections.
   */
  private ConnectionManager() {
    this.connections = new Vector();
    this.currentSession = null;
  }

  /**
   * Gets current network session.
   * @return current session
   */
  public final ResourceProvider getSession() {
    return this.currentSession;
  }
  
  /**
   * Creates a connection suitable for the given URL.
   * @param url
   *          locator of a resource to read from
   * @return the connection instance
   * @throws ErrorCodeException
   *           if the URL has no supported transport, the network is closed or
   *           too many HTTP connections are open
   */
  public final Connection2 openConnection(final String url) throws ErrorCodeException {
    if (url == null || url.length() == 0) {
      throw new IllegalArgumentException("Invalid URL: " + url);
    }
    String s = Encoder.normalize(url);
    if (s.length() == 0) {
      throw new IllegalArgumentException("Invalid URL: " + url);
    }
    Connection2 res = null;
    // A URL with no ':' is a local resource; otherwise the first matching scheme substring picks
    // the transport.
    if (url.indexOf(':') == -1) {
      res = new ResourceLoader(s);
    } else if (url.indexOf("file://") != -1) {
      res = new FileInput(s);
    } else if (url.indexOf("rms://") != -1) {
      res = new RecordStoreInputStream(s);
    } else if (url.indexOf("http://") != -1 
        || url.indexOf("https://") != -1) {
      // network closed
      if (networkState == 1) {
        throw new ErrorCodeException((short) 0);
      }
      // At most 3 HTTP connections; the count only changes through register and unregister.
      if (this.openHttpCount >= 3) {
        throw new ErrorCodeException((short) 7);
      }
      res = new HttpClientConnection(url);
    } else {
      // no transport for destination URLs
      throw new ErrorCodeException((short) 3);
    }
    return res;
 
  }

  /**
   * Adds connection to registry. Registering an HTTP connection increases the
   * HTTP connection count and closes the keep-alive connection.
   * @param conn
   *          instance to register
   */
  protected final synchronized void registerConnection(final Connection2 conn) {    
    // Registering the same connection twice is ignored, so the HTTP count is not increased twice.
    if (isRegistered(conn)) {
      return;
    }
    this.connections.addElement(conn);
    if (conn instanceof HttpClientConnection) {
      this.openHttpCount++;
      // An active HTTP connection replaces the keep-alive connection, which is closed here.
      if (ConnectionManager.pingConnection != null) {
        StreamUtils.closeQuietly(ConnectionManager.pingConnection);
        ConnectionManager.pingConnection = null;
      }
    } 
    
  }

  /**
   * Removes connection from registry. When the last HTTP connection is removed
   * the keep-alive connection is opened.
   * @param conn
   *          instance to unregister
   *          
   */
  protected final synchronized void unregisterConnection(final Connection2 conn) {
    // Unregistering a connection that is not registered does nothing, so the count cannot go
    // negative.
    if (!isRegistered(conn)) {
      return;
    }
    this.connections.removeElement(conn);

    if (conn instanceof HttpClientConnection) {
      this.openHttpCount--;
      // The keep-alive connection is reopened only when the last HTTP connection closes.
      if (this.openHttpCount == 0 && this.keepAlive) {
        openPingConnection();
      }
    }
  }

  /**
   * Checks whether the given connection is registered.
   * @param conn
   *          connection to look for
   * @return <code>true</code> if the connection is registered or
   *         <code>false</code> otherwise.
   */
  public final boolean isRegistered(final Connection2 conn) {
    return this.connections.contains(conn);
  }

  /**
   * Verifies the state of connectivity.
   * @return <code>true</code> if the network is opened otherwise
   *         <code>false</code> is returned
   */
  public static boolean isNetworkOpen() {
    if (networkState == 0) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Sets the state of the network.
   * @param state
   *          new state of connection
   */
  public static void setNetworkState(final int state) {
    // Stores the given state: -1 unknown, 0 opened, 1 closed.
    networkState = state;
  }
  
 /**
   * Replaces the keep-alive connection with a newly opened one.
   */
  private static synchronized void openPingConnection() {
    StreamUtils.closeQuietly(ConnectionManager.pingConnection);
      ConnectionManager.pingConnection = null;
      try {
        // If the open fails the keep-alive connection stays null and no error is reported.
        ConnectionManager.pingConnection = 
          (HttpConnection) Connector.open("http://localhost", Connector.READ, false);
    } catch (IOException e) {
      ConnectionManager.pingConnection = null;
    }
  }

}
