/*
 * Turns content-handler invocation requests into strings. invocationRequestNotify stores the
 * active server under this instance's monitor and wakes run. run then takes one request without
 * blocking, parses it, finishes it with status 5 and publishes the text in the static
 * pendingResult under LOCK. fetchInvocation first takes and clears that pending text, and
 * otherwise polls the server registered for the MIDlet's class directly. parseInvocation returns a
 * URL that begins with either known prefix, or else reads the invoked content, or else recovers an
 * address from a ConnectionNotFoundException message.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

public final class InvocationThread extends Thread implements RequestListener {
   /**
    * Guards pendingResult, which is shared between the run thread and callers of fetchInvocation.
    */
   private static final Object LOCK = new Object();
   /**
    * Holds at most one result, so a newer result overwrites one that has not yet been fetched.
    */
   private static String pendingResult = null;

   /**
    * Set by invocationRequestNotify, cleared by run after each pass, and read and written only
    * while holding this instance's monitor.
    */
   private ContentHandlerServer serverHandle = null;

   private boolean running = true;

   private InvocationThread() {}

   /**
    * Take-and-clear, so that each published result is returned at most once.
    */
   private static String takePendingResult() {
      String result = null;
      synchronized (LOCK) {
         if (pendingResult != null) {
             result = pendingResult;
             pendingResult = null;
         }
      }
      return result;
   }

   /**
     * Returns the pending invocation result, or else checks the registered
     * server for a ready invocation request.
     */
   public static String fetchInvocation() {
       String result = takePendingResult();
       if (result != null) {
           return result;
       }

        ContentHandlerServer server = null;
        try {
          // The server is looked up by the MIDlet's class name; a ContentHandlerException makes
          // the fetch return null.
          server = Registry.getServer(Settings.getMidlet().getClass().getName());
        } catch (ContentHandlerException ze) {
           return null;
        }

        // See if there is a ready invocation.
        if (server != null) {
           // With false, getRequest does not wait and returns null when no request is ready.
           final Invocation invoc = server.getRequest(false);
           if (invoc != null) {
               result = parseInvocation(invoc);
              server.finish(invoc, 5);
           }
        }
       return result;
   }

   /**
     * Extracts appropriate data from the invocation and returns it for
     * processing.
     */
    private static String parseInvocation(final Invocation invoc) {
        String code = null;
        Connection invokeStr = null;
        InputConnection inputConn = null;

        try {
            final String invUrl = invoc.getURL();
            // A matching URL is returned trimmed without opening a connection; the prefix test
            // itself runs on the untrimmed URL.
            if ((invUrl != null) && !"".equals(invUrl) && (invUrl.startsWith("ncds3://") || invUrl.startsWith("ncd3://"))) {
                return invUrl.trim();
            }

            invokeStr = invoc.open(true);

            // Read the data when the connection supports input.
            if (invokeStr instanceof InputConnection) {
                inputConn = (InputConnection)invokeStr;

                // Read the input stream.
                final InputStream is = inputConn.openInputStream();
                // Reads the whole stream and decodes the bytes with the platform's default
                // character encoding.
                code = new String(StreamUtils.readBytes(is));
                return code;
            }

        } catch (ConnectionNotFoundException ce) {
            try {
                // The code may be contained in the exception message.
                final String msg = ce.getMessage();
                int index = -1;

                code = "";
                if ((index = msg.indexOf("ncd3://")) == -1) {
                   index = msg.indexOf("ncds3://");
                }

                if ((index != -1) && ((code = msg.substring(index).trim()).indexOf(" ") != -1)) {
                    code = code.substring(0, code.indexOf(" "));
                }

                if ((code != null) && !"".equals(code)) {
                    return code;
                }

            } catch (Exception xe) {
            }
        } catch (IOException ioe) {
        } catch (SecurityException se) {
        } catch (OutOfMemoryError ome) {
        } finally {
            // Runs on every path, including the early returns, so the opened connection is always
            // closed.
            StreamUtils.closeQuietly(invokeStr);
        }

        // Reached when no prefixed URL, readable content or usable exception message was found, or
        // when a listed exception was caught.
        return null;
    }

   public final void run() {
      String result = null;

      // Each pass either waits for invocationRequestNotify to supply a server or handles the one
      // supplied, then loops.
      while (running) {
         // Synchronize and wait for the invocation signal.
         synchronized (this) {
            if (serverHandle == null) {
               try {
                  wait();
               } catch (InterruptedException ie) {}

            } else {
               try {
                   Invocation invoc = null;
                   result = null;

                  // See if there is a ready invocation.
                  if ((invoc = serverHandle.getRequest(false)) != null) {
                      result = parseInvocation(invoc);
                     serverHandle.finish(invoc, 5);
                  }

                  // Clean up handler and get ready for next invocation.
                  serverHandle = null;

                  // Update pending result.
                  if (result != null) {
                      // Publishes under LOCK, so fetchInvocation never reads pendingResult while
                      // it is being replaced.
                      final String tmp = result;
                      synchronized (LOCK) {
                         pendingResult = tmp;
                      }
                  }
               } catch (NullPointerException npe) {
               } catch (Exception e) {}
            }
         }
      }
   }
   /**
     * Notification of an invocation request.
     */
   public final void invocationRequestNotify(final ContentHandlerServer activeServer) {
      // Notify the invocation-processing thread.
      synchronized (this) {
         // A handle that run has not yet processed is replaced by the newer one.
         serverHandle = activeServer;
         notify();
      }
   }
}
