/*
 * Collects the fetches for one server request and writes them as one request XML element: an
 * optional profile update, an ad-fetches block for the AdFetchRequests, and one reports block. If
 * no ResultCollector was added, up to 100 stored reports from AdCache are merged into a new one
 * and appended. After the response, putReports registers reports per request id, and flush reads
 * that table to delete or mark the stored reports and to end profile collection. Calls therefore
 * go onResult, then putReports, then flush.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AdRequest extends Fetch implements ResultListener {
  private RequestQueue dispatcher;

  private AnalyticsClient session;

  private Vector fetches = new Vector();

  /**
   * Keys are request ids as decimal strings, so 7 is stored as "7". Flush tests whether a key is
   * present, not how many reports its vector holds.
   */
  private Hashtable reportsByRequest = new Hashtable();

  private boolean hasReport;
  /**
   * Set once onResult has appended stored reports, so a later onResult on this object loads none
   * again.
   */
  private boolean reportSent;
  /**
   * Zero until a profile update is written, then taken once from nextId and reused. This lets
   * flush match the update in reportsByRequest.
   */
  private int requestId;

  public AdRequest(RequestQueue dispatcher, AnalyticsClient session) {
    this.dispatcher = dispatcher;

    this.session = session;
    hasReport = false;
    reportSent = false;
    requestId = 0;
  }

  /**
   * Finishes every AdFetchRequest whose parameter 2 is zero or less. Then, for each
   * ResultCollector that has reports registered under its id, it clears the publication's stored
   * reports and deletes each listed local file; any other collector gets its reports marked sent.
   * Cache failures are swallowed, so one bad entry does not stop the rest.
   */
  public final void flush() {
    int i;

    for (i = 0; i < fetches.size(); i++) {
      Fetch fetch = (Fetch) fetches.elementAt(i);

      if ((fetch instanceof AdFetchRequest) && fetch.getParameter(2) <= 0)
        dispatcher.finishFetch(fetch);
    }

    for (i = 0; i < fetches.size(); i++) {
      Fetch fetch = (Fetch) fetches.elementAt(i);

      if ((fetch instanceof ResultCollector)) {
        if (reportsByRequest.get(fetch.getId() + "") != null) {
          try {
            AdCache.clearReports(session.getPublicationId());
          } catch (Throwable t) {
          }

          Vector reports = (Vector) reportsByRequest.get(fetch.getId() + "");

          for (int j = 0; j < reports.size(); j++) {
            String localFile = (String) reports.elementAt(j);
            try {
              AdCache.deleteAd(localFile, false, 0);
            } catch (Throwable t) {
            }
          }
        } else {
          try {
            AdCache.markReportsSent(session.getPublicationId());
          } catch (Throwable t) {
          }
        }
      }
    }

    // Does nothing when no profile update was written. Otherwise reports registered under the
    // update's id lead to discardUntracked, and stopCollecting runs when none were registered.
    if (requestId > 0) {
      if (reportsByRequest.get(requestId + "") != null)
        AdProfile.getInstance().discardUntracked();
      else
        AdProfile.getInstance().stopCollecting();
    }
  }

  public final Vector getFetches() {
    return fetches;
  }

  public final void putReports(int requestId, Vector reports) {
    if (reports == null) {
      reports = new Vector();
    }
    // A null becomes an empty vector, so the id still counts as registered and flush's delete loop
    // runs zero times.
    reportsByRequest.put(requestId + "", reports);
  }

  /**
   * Only the first ResultCollector is kept and later ones are dropped without notice. Other
   * fetches are always appended.
   */
  public final void addFetch(Fetch fetch) {
    if (hasReport && (fetch instanceof ResultCollector))
      return;
    else if (!hasReport)
      hasReport = (fetch instanceof ResultCollector);

    fetches.addElement(fetch);
  }

  public final void onResult(XmlWriter writer) {
    boolean needEndTag = false;
    Hashtable attributes = new Hashtable();
    attributes.put("version", "1.0");
    attributes.put("profile-id", AdProfile.getImei());

    writer.openTag("request", attributes, false);

    if (AdProfile.getInstance().hasData()) {
      if (requestId == 0)
        requestId = nextId();

      writer.writeAttributeElement("update-profile", "id", "req-" + requestId);

      AdProfile.getInstance().onResult(writer);

      writer.closeTag("update-profile");
    }

    if (!fetches.isEmpty()) {
      Enumeration enumer = fetches.elements();
      while (enumer.hasMoreElements()) {
        Object o = enumer.nextElement();
        if ((o instanceof AdFetchRequest)) {
          if (!needEndTag) {
            writer.openTag("ad-fetches", new Hashtable(), false);
            needEndTag = true;
          }
          AdFetchRequest fetchRequest = (AdFetchRequest) o;
          fetchRequest.onResult(writer);
        }
      }

      if (needEndTag) {
        writer.closeTag("ad-fetches");
      }
    }

    if (!hasReport && !reportSent) {
      try {
        if (AdCache.countReports(false) > 0) {
          Vector storedReports = null;
          try {
            storedReports = AdCache.loadReports(session.getPublicationId(), 100);
          } catch (Throwable t) {
            AdCache.markReportsSent(session.getPublicationId());
          }

          if (!storedReports.isEmpty()) {
            ResultCollector box = new ResultCollector();

            Enumeration reports = storedReports.elements();

            while (reports.hasMoreElements()) {
              box.merge((NamedItem) reports.nextElement());
            }

            fetches.addElement(box);
            reportSent = true;
          }
        }
      } catch (Throwable t) {
      }
    }

    // Only the first ResultCollector in fetches is written, because the labelled break leaves the
    // block after it.
    reportsBlock : if (reportSent || hasReport) {
      Enumeration fetchElements = fetches.elements();

      while (fetchElements.hasMoreElements()) {
        Object o = fetchElements.nextElement();
        if ((o instanceof ResultCollector)) {
          ResultCollector box = (ResultCollector) o;

          writer.writeAttributeElement("reports", "id", "req-" + box.getId());
          box.onResult(writer);
          writer.closeTag("reports");

          break reportsBlock;
        }
      }
    }

    if (session != null) {
      if (needEndTag) {
        // Example: remaining is 5000 and 900 bytes are written so far, so the size is 8 + 900 =
        // 908 bytes. That leaves 4092, which becomes 4092 / 1024 = 3. Values from 1 to 1023 round
        // up to 1, and nothing left throws SimpleException.
        int remaining = session.getRemainingQuota();

        int currentServerSize = 0;
        try {
          currentServerSize = (remaining + "=\"\" ").getBytes("UTF-8").length
              + writer.toString().getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
          currentServerSize = remaining;
        }
        if ((remaining - currentServerSize) <= 0)
          throw new SimpleException("Session transfer limit full/exceeded");

        remaining = remaining - currentServerSize;
        if (remaining < 1024 && remaining > 0)
          remaining = 1;
        else
          remaining = remaining / 1024;

        String attName = "max-msg-size";
        String attValue = remaining + "";

        String tagName = "ad-fetches";
        int offset = 0;

        // The attribute goes right after the first "ad-fetches" text in the buffer. The request
        // tag is still open at this point, so the patch lands inside the same message.
        String s = writer.buffer.toString();
        offset = s.indexOf(tagName);
        if (offset > -1)
          writer.buffer.insert(offset + tagName.length(), " " + attName + "=\"" + attValue + "\"");
      }
    }

    writer.closeTag("request");
  }

  public final int getPriority() {
    return 37;
  }
}
