/*
 * Caches icon bitmaps in a shared persistent registry keyed by URI and size, and downloads the
 * ones it lacks. load first tries the exact size, then scales and stores the unscaled entry, and
 * otherwise returns an empty entry whose download is queued when setting 126 is on; callers asking
 * for the same URI meanwhile share that entry. When the download ends, onTaskFinished decodes the
 * bytes, stores the result under the unscaled key and calls stop() on each waiting handler, while
 * failures are remembered so load won't retry them until clearCache. readFrom and writeTo persist
 * the URI and raw bytes, not the bitmap.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CachedResource implements Persistable, TaskListener {

  private static EntryRegistry iconCache = new PersistentCache2(Settings.getInt((short) 181),
      "ico");

  /**
   * In-flight entries, created on the first register and reset to null once the last one finishes
   * or fails.
   */
  private static Vector pendingEntries = null;

  /**
   * URI strings whose download or decode failed, mapped to their entry; load returns null for
   * these while they stay here.
   */
  private static Hashtable failedKeys = null;

  private Uri key;

  /**
   * Raw downloaded bytes, kept so writeTo can persist them and readFrom can decode them again.
   */
  private byte[] data = null;

  private Bitmap content;

  /**
   * Stoppable handlers to stop once the image arrives; set to null after that.
   */
  private Vector listeners;

  public CachedResource() {
  }

  /**
   * A new instance has no listeners yet, so the null check always creates the Vector; a null
   * handler is stored too and is skipped when listeners are stopped.
   */
  private CachedResource(Uri uri, Stoppable handler) {
    this.key = uri;
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(handler);
  }

  public static synchronized CachedResource createForType(byte typeCode) {
    // -1 returns before the active skin is fetched.
    if (typeCode == -1) {
      return null;
    }
    final Skin activeSkin = SkinManager.getInstance().getActiveSkin();
    final CachedResource resource = new CachedResource();
    // Codes 16 to 21 and 23 to 29 each map to one skin image; 22 and any other code give null. The
    // returned entry has only content, with key and data left null.
    switch (typeCode) {
      case 16:
        resource.content = activeSkin.getImage((short) 235);
        return resource;
      case 17:
        resource.content = activeSkin.getImage((short) 236);
        return resource;
      case 18:
        resource.content = activeSkin.getImage((short) 237);
        return resource;
      case 19:
        resource.content = activeSkin.getImage((short) 238);
        return resource;
      case 20:
        resource.content = activeSkin.getImage((short) 239);
        return resource;
      case 21:
        resource.content = activeSkin.getImage((short) 240);
        return resource;
      case 23:
        resource.content = activeSkin.getImage((short) 241);
        return resource;
      case 24:
        resource.content = activeSkin.getImage((short) 242);
        return resource;
      case 25:
        resource.content = activeSkin.getImage((short) 243);
        return resource;
      case 26:
        resource.content = activeSkin.getImage((short) 244);
        return resource;
      case 27:
        resource.content = activeSkin.getImage((short) 214);
        return resource;
      case 28:
        resource.content = activeSkin.getImage((short) 216);
        return resource;
      case 29:
        resource.content = activeSkin.getImage((short) 203);
        return resource;
      default:
        return null;
    }
  }

  public static synchronized CachedResource load(Uri uri, int width, int height, Stoppable handler,
      boolean allowRetrieval) {
    if (uri == null) {
      return null;
    }
    CachedResource resource = null;
    try {
      // A lookup that throws counts as a miss. Keys are the URI text followed by width and height,
      // so 48 by 48 ends in "4848".
      resource = (CachedResource) iconCache.lookup(buildKey(uri, width, height));
    } catch (final Exception _ex) {
    }
    if (resource == null) {
      CachedResource baseResource = null;
      // Fall back to the unscaled copy stored under -1,-1, scale it to the requested size and
      // store it under the exact key so the next call hits the first lookup.
      baseResource = (CachedResource) iconCache.lookup(buildKey(uri, -1, -1));
      if (baseResource != null) {
        resource = baseResource;
        // If scaling or storing throws, resource stays the unscaled base entry.
        try {
          final CachedResource scaled = new CachedResource();
          scaled.key = baseResource.key;
          scaled.data = baseResource.data;
          scaled.content = baseResource.getContent().scale(width, height);
          store(scaled, width, height);
          resource = scaled;
        } catch (final Exception _ex) {
        } catch (final Error _err) {
          // An Error such as OutOfMemoryError empties the cache index and requests GC; the
          // unscaled entry is still returned.
          collectGarbage();
        }
      }
    }
    // SVG-backed content is replaced by a BitmapImage of its rendered image on the returned object
    // itself, which may be the cached instance.
    if ((resource != null) && (resource.content != null)
        && (resource.content instanceof SvgRasterImage)) {
      resource.content = new BitmapImage(resource.getContent().getImage());
    }
    if ((resource == null) && allowRetrieval) {
      // Matching compares URI strings only, so a pending download for another size is shared; its
      // content stays null until the download finishes.
      if (pendingEntries != null) {
        for (int index = 0; index < pendingEntries.size(); index++) {
          final CachedResource candidate = (CachedResource) pendingEntries.elementAt(index);
          if (candidate.key.getUri().equals(uri.getUri())) {
            if (handler != null) {
              if (candidate.listeners == null) {
                candidate.listeners = new Vector();
              }
              candidate.listeners.addElement(handler);
            }
            return candidate;
          }
        }
      }
      // URIs that failed before get null here; clearCache forgets them.
      if ((failedKeys == null) || !failedKeys.containsKey(uri.getUri())) {
        final CachedResource request = new CachedResource(uri, handler);
        // Without setting 126 the entry is returned but never queued, so its content stays null
        // and it is not tracked as pending.
        if (Settings.isTrue((short) 126)) request.register();
        return request;
      }
    }
    return resource;
  }

  public final synchronized Bitmap getContent() {
    return content;
  }

  /**
   * Numbers are appended with no separator, so the unscaled key ends in "-1-1".
   */
  private static String buildKey(Uri uri, int dimX, int dimY) {
    return new StringBuffer().append(uri.toString()).append(dimX).append(dimY).toString();
  }

  private static synchronized void store(CachedResource resource, int dimX, int dimY) {
    iconCache.put(buildKey(resource.key, dimX, dimY), resource);
  }

  public static synchronized void clearCache() {
    // Forgetting failures and pending entries lets later load calls retry those URIs and start new
    // downloads.
    iconCache.clearIndex();
    failedKeys = null;
    pendingEntries = null;
  }

  public static synchronized void flushCache() {
    iconCache.flush();
  }

  public static synchronized void trimCache() {
    iconCache.resetIndex();
  }

  /**
   * Runs while load holds the class lock; the entry is listed as pending before its download is
   * queued, and this object receives the completion callbacks.
   */
  private synchronized void register() {
    if (pendingEntries == null) {
      pendingEntries = new Vector();
    }
    pendingEntries.addElement(this);
    final TaskManager manager = TaskManager.getInstance();
    final DownloadRequest request = new DownloadRequest(key.getUri());
    request.setTimeout(Settings.getLong((short) 182));
    request.setListener(this);
    manager.addTask(request);
  }

  /**
   * GC is requested in finally even if clearing the index throws, and nothing is thrown to the
   * caller.
   */
  private static void collectGarbage() {
    try {
      iconCache.clearIndex();
    } catch (final Exception _ex) {
    } catch (final Error _err) {
    } finally {
      Runtime.getRuntime().gc();
    }
  }

  public final String toString() {
    // Needs a key; gives the decimal hash of the URI string.
    return Integer.toString(key.getUri().hashCode());
  }

  public final short getTypeCode() {
    return 8195;
  }

  /**
   * Reads the layout writeTo writes: coded URI string, byte count, bytes. With a count of 0, data
   * keeps its earlier value, null on a fresh instance, before decoding.
   */
  public final synchronized void readFrom(InputStream in) throws IOException {
    final DataInputStream input = new DataInputStream(in);
    final String uriText = (String) ObjectCodec.readObject(input);
    key = new Uri(uriText, null);
    final int dataSize = input.readInt();
    if (dataSize > 0) {
      data = new byte[dataSize];
      input.readFully(data);
    }
    content = ImageUtil.loadImage(data, key.getLabel());
  }

  public final synchronized void writeTo(OutputStream out) throws IOException {
    final DataOutputStream output = new DataOutputStream(out);
    ObjectCodec.writeObject(key.getUri(), output);
    // A null buffer is written as length 0, which readFrom reads back as no bytes.
    if (data == null) {
      output.writeInt(0);
      return;
    }
    output.writeInt(data.length);
    output.write(data);
  }

  public final synchronized void onTaskStarted(CancellableTask task) {

  }

  public final synchronized void onTaskFinished(CancellableTask task, Vector progress) {
    // Removal comes first so later load calls no longer find this entry as pending; the class lock
    // guards the static lists shared with load.
    synchronized (CachedResource.class) {
      if (pendingEntries != null) {
        pendingEntries.removeElement(this);
        if (pendingEntries.size() == 0) {
          pendingEntries = null;
        }
      }
    }
    final DownloadRequest download = (DownloadRequest) task;
    data = download.getData();
    try {
      content = ImageUtil.loadImage(data, key.getLabel());
    } catch (final OutOfMemoryError err) {
      // Running out of memory while decoding clears the cache index; content stays null for a
      // fresh request, so the URI is recorded as failed below.
      collectGarbage();
    }
    if (content == null) {
      synchronized (CachedResource.class) {
        if (failedKeys == null) {
          failedKeys = new Hashtable();
        }
        failedKeys.put(download.getUri(), this);
      }
    } else {
      // Stored under the unscaled key, from which load derives every size.
      store(this, -1, -1);
      if ((listeners != null) && !listeners.isEmpty()) {
        final Enumeration iterator = listeners.elements();
        while (iterator.hasMoreElements()) {
          final Stoppable candidate = (Stoppable) iterator.nextElement();
          if (candidate != null) {
            candidate.stop();
          }
        }
      }
      // Listeners are dropped after stopping so each handler is stopped once.
      listeners = null;
    }
  }

  /**
   * The entry leaves the pending list and is marked failed; waiting listeners are not stopped.
   */
  public final synchronized void onTaskFailed(CancellableTask task, Exception error) {
    final DownloadRequest download = (DownloadRequest) task;
    synchronized (CachedResource.class) {
      if (pendingEntries != null) {
        pendingEntries.removeElement(this);
        if (pendingEntries.size() == 0) {
          pendingEntries = null;
        }
      }
      if (failedKeys == null) {
        failedKeys = new Hashtable();
      }
      failedKeys.put(download.getUri(), this);
    }
  }
}
