/*
 * Carries out fetches over HTTP. An AdRequest is sent as an XML POST to the profile's server URL,
 * and its reply is parsed with SAX into the shared RequestTask. A ScreenContext is first looked up
 * in AdCache; otherwise it is downloaded from its label URL and the raw bytes go to its owner.
 * send is the entry point: it routes each failure of an accepted fetch to that fetch's error path
 * instead of throwing, and ends with RequestTask.checkAllDone. doRequest retries failed
 * connections, and readResponse charges non-XML downloads to the AnalyticsClient session quota.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
* Sends a request to the ad server
*
* @see AdRequest
*/
public final class HttpRequestSender
{
   /**
    * These are name and value pairs. All five are set as request properties on every POST.
    */
   private static String[] contentTypeHeader =
       {"Content-Type", "text/xml"};
	private static String [] clientNameHeader =
		{ "x-nokia-nae-client-name", "nokia-s40" };
	private static String [] clientVersionHeader =
		{ "x-nokia-nae-client-version", "1.0.1" };
	private static String [] schemaHeader =
		{ "x-nokia-nae-schema-address", "http://ads.nokia.com/nae/request.xsd" };
	/**
	 * This value is computed once, when the class is initialized.
	 */
	private static String [] profileIdHeader =
		{ "x-nokia-nae-profile-id", AdProfile.getImei() };
   /**
    * Up to three connection attempts are made, one second apart.
    */
   private static final int RETRY_COUNT = 3;
   private static final int RETRY_DELAY = 1000; // ms

   private RequestTask requestProcessor = null;
   private AnalyticsClient sessionData;
   private RequestQueue connectionManager;

   public HttpRequestSender(
   		AnalyticsClient sessionData,
   		RequestQueue connectionManager)
   {
      this.connectionManager = connectionManager;
      this.sessionData = sessionData;
      // One RequestTask serves every AdRequest and is reset before each one.
      requestProcessor = new RequestTask(this, sessionData, null);
      errorExChit = new  AppException("Out of memory");
   }

   /**
    * The queue that the sender's part requests go into.
    */
   static RequestQueue getConnectionManager(HttpRequestSender sender)
   {
      return sender.connectionManager;
   }

   public final void send(Fetch fetch)
   {
      // Other fetch types are rejected before the try, so they reach neither onError nor
      // checkAllDone.
      if (!(fetch instanceof AdRequest)
      && !(fetch instanceof ScreenContext))
      {
         throw new IllegalArgumentException("Request type not supported");
      }

      try {
         if (fetch instanceof AdRequest) {
            requestProcessor.reset((AdRequest)fetch);
            doRequest(fetch);
         } else if (fetch instanceof ScreenContext) {
            ScreenContext sc = (ScreenContext)fetch;
            Vector items = sc.getData().getDataNames();
            ContentResponse existingResp = null;
            if (AdCache.hasMedia(sc.getLabel())) {
               existingResp = AdCache.loadMediaData(sc.getLabel());
            }
            // A cache hit skips the network: the cached response replaces the item and the owner
            // is notified with a null buffer. If the data's names lack the cached URI,
            // updateMediaData is first called for it with 1.
            if (existingResp != null) {
               if (items != null
               && !items.contains(existingResp.getUri())) {
                  AdCache.updateMediaData(existingResp.getUri(), 1);
               }
               sc.getData().replaceItem(sc.getHandler(), existingResp);
               sc.getOwner().onDataReceived(sc, (byte[])null);
            } else {
               // A fetch not in the cache is started only when the worker is active; otherwise it
               // fails through onError.
               if (connectionManager.isWorkerActive()) {
                  doRequest(fetch);
               } else {
                  throw new Exception("Not connected");
               }
            }
         }
      } catch (Throwable e) {
         // Errors go to the fetch's own handler and are not rethrown.
         if (fetch instanceof ScreenContext) {
            ScreenContext sc = (ScreenContext)fetch;
            sc.getOwner().onError(sc, e);
         } else if (fetch instanceof AdRequest) {
            requestProcessor.handleException(e);
         }
      } finally {
         RequestTask.checkAllDone(requestProcessor);
      }
   }

   private void doRequest(Fetch fetch) throws Exception {
      HttpConnection httpconn = null;
      InputStream in = null;
      InputStream resultStream = null;
      OutputStream out = null;
      byte[] requestBytes = null;
      boolean success = false;
      int retryCount = 0;

      String connectionString = null;
      // A ScreenContext's label is its URL. An AdRequest goes to the server URL from AdProfile.
      if (fetch instanceof ScreenContext) {
         connectionString = ((ScreenContext)fetch).getLabel();
      } else {
         connectionString = AdProfile.getServerUrl();
      }
      try {
         // success turns true only after the response stream opens.
         while (!success && retryCount < RETRY_COUNT) {
            retryCount++;
            int responseCode = HttpConnection.HTTP_OK;
            try {
               if (fetch instanceof ResultListener) {
                  // The XML body is rebuilt on each attempt. An empty body fails that attempt with
                  // an IOException.
                  XmlWriter w = new XmlWriter();
                  ((ResultListener)fetch).onResult(w);
                  String xml = w.toString();
                  if (xml != null && xml.length() != 0) {
                     requestBytes = xml.getBytes("UTF-8");
                  } else {
                     throw new IOException("HTTP request error: POST data not found");
                  }
               } else {
                  // A fetch with no body is sent without setting a method, and it is refused up
                  // front once the quota is used up.
                  if (sessionData.getRemainingQuota() <= 0) {
                     throw new SimpleException("Session data transfer limit exceeded");
                  }
               }
               // Each attempt opens a fresh connection.
               httpconn = (HttpConnection)Connector.open(connectionString);
               if (requestBytes != null) {
                  httpconn.setRequestMethod(HttpConnection.POST);
                  httpconn.setRequestProperty(contentTypeHeader[0], contentTypeHeader[1]);
                  httpconn.setRequestProperty(clientNameHeader[0], clientNameHeader[1]);
                  httpconn.setRequestProperty(clientVersionHeader[0], clientVersionHeader[1]);
                  httpconn.setRequestProperty(schemaHeader [0], schemaHeader [1]);
                  httpconn.setRequestProperty(profileIdHeader[0], profileIdHeader[1]);
                  out = httpconn.openOutputStream();
                  out.write(requestBytes);
                  out.close();
                  out = null;
                  // Request bytes are charged after they are written.
                  sessionData.addUsage(requestBytes.length);
               }
               responseCode = httpconn.getResponseCode();
               if (responseCode != HttpConnection.HTTP_OK) {
                  throw new IOException(new StringBuffer("HTTP response code: ").append(responseCode).toString());
               }

               in = httpconn.openInputStream();
               success = true;
            } catch (SimpleException lmc) {
               // Quota errors are never retried.
               throw lmc;
            } catch (Exception e) {
               // A non-OK status is rethrown at once, as is the third failure, so only errors
               // before a status arrives are retried. For example, a failed open on attempt one
               // closes the connection, waits 1000 ms and tries again.
               if (retryCount == RETRY_COUNT || responseCode != HttpConnection.HTTP_OK) {
                  throw e;
               }
               if (out != null) {
                  try {
                     out.close();
                  } catch (IOException ioe) {
                     out = null;
                  }
               }
               if (httpconn != null) {
                  try {
                     httpconn.close();
                  } catch (IOException ioe) {
                     httpconn = null;
                  }
               }
               try {
                  Thread.sleep(RETRY_DELAY);
               } catch (InterruptedException ie) {
               }
            }
         }
         byte[] buf;
         // only non-XML content counts against the session quota
         buf = readResponse(in, (int)httpconn.getLength(),
                !(fetch instanceof AdRequest));
         if (fetch instanceof AdRequest) {
            resultStream = new ByteArrayInputStream(buf);
            InputSource is = new InputSource(resultStream);
            is.setEncoding("UTF-8");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            // The parser feeds its results into the shared RequestTask.
            sp.parse(is, new ResponseParser(requestProcessor));
         } else if (fetch instanceof ScreenContext) {
            ScreenContext sc = (ScreenContext)fetch;
            sc.getOwner().onDataReceived(sc, buf);
         }
      } finally {
         // Each close is attempted separately, so one failure does not leave the others open.
         if (out != null) {
            try {
               out.close();
            } catch (IOException ioe) {
            }
         }
         if (resultStream != null) {
            try {
               resultStream.close();
            } catch (IOException ioe) {
            }
         }
         if (in != null) {
            try {
               in.close();
            } catch (IOException ioe) {
            }
         }
         if (httpconn != null) {
            try {
               httpconn.close();
            } catch (IOException ioe) {
            }
         }
      }
   }

   private byte[] readResponse(InputStream in, int length, boolean countUsage)
          throws IOException {
      ByteArrayOutputStream respstream = null;
      byte[] ba = null;
      try {
         // When the length is known and counted, a download larger than the remaining quota is
         // refused before any reading.
         if (length != -1
         && countUsage
         && length > sessionData.getRemainingQuota()) {
            throw new SimpleException("Session data transfer limit exceeded");
         }
         respstream = new ByteArrayOutputStream();
         // Reads in 512-byte chunks into a growing buffer.
         byte[] buffer = new byte[512];
         int read;
         while ((read = in.read(buffer)) != -1) {
            // Only counted reads are charged to the session, and they stop the download once the
            // quota runs out.
            if (countUsage) {
               sessionData.addUsage(read);
            }
            // The check follows addUsage, so the read that exhausts the quota is charged and then
            // aborts the download. Its bytes are not kept.
            if (countUsage && sessionData.getRemainingQuota() <= 0) {
               throw new SimpleException("Session data transfer limit exceeded");
            }
            respstream.write(buffer, 0, read);
         }
         // The whole body is returned as one array. An empty body gives a zero-length array.
         ba = respstream.toByteArray();
      } finally {
         // close byte stream
         if (respstream != null) {
            try {
               respstream.close();
            } catch (IOException ioe) {
            }
         }
      }
      return ba;
   }

   private AppException errorExChit;
}
