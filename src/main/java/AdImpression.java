import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Tracks ad impressions per spot: onPreviewReady starts one, isPreviewActive logs it,
 * onPreviewClosed logs the elapsed time and removes it.
 */
public abstract class AdImpression extends AbstractRecord implements PreviewCallback, SessionAware {

    private String spotId = null;
    private Vector impressions;
    private Advertisement session;

    public AdImpression(String spotId) {
        this.spotId = spotId;
        impressions = new Vector();
    }
    
    public AdImpression() {
        impressions = new Vector();
    }

    public final void setSession(Advertisement session) {
        this.session = session;
    }

    public final String getAdSpotId() {
        return spotId;
    }

    /**
     * @param spot ad spot to look up
     * @return true if an impression has been started for the spot
     */
    public final boolean isStarted(Record spot) {
        // Matching uses equals on the stored screen, so the earliest matching entry is the one
        // found.
        if (indexOf(spot) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Logs the impression of the spot.
     *
     * Pre-condition: onPreviewReady() must have been called for the spot
     * 
     * @param spot ad spot
     * @return false if the session had a valid action, true if the session
     *         holds items of type 13
     */
    public final boolean isPreviewActive(Record spot) throws ConnectionNotFoundException {
        // A null or invalid spot throws before the started check, so the exception names the spot
        // problem rather than a missing impression.
        validateSpot(spot);

        if (!isStarted(spot)) {
            throw new AppException("Impression has not been started.");
        }

        final AnalyticsClient client = AnalyticsClient.getInstance();
        client.logEvent(session, AdImpression.this, (BaseHandler) spot);

        // A valid action takes precedence: the first item is clicked and false returned even if
        // type 13 items exist.
        if (session.hasValidAction()) {
            session.clickFirst(spot);
            return false;
        } else if (session.getItemsByType(13).size() > 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Logs the time the spot was shown and forgets its impression.
     * 
     * @param spot ad spot
     */
    public final void onPreviewClosed(Record spot) {
        final AnalyticsClient client = AnalyticsClient.getInstance();
        // Nothing is logged or removed when no impression was started, so a second close for the
        // same spot is a no-op.
        final Date startDate = findStartTime((BaseHandler)spot);

        if (startDate != null) {
            client.logTimed(session, AdImpression.this, startDate, new Date(), 
                    (BaseHandler)spot);
            // Only the first matching entry is removed; a spot started twice keeps its later entry
            // and can be closed again.
            removeImpression((BaseHandler)spot);
        }
    }

    /**
     * Starts an impression for the spot.
     *
     * @param spot ad spot
     */
    public final void onPreviewReady(Record spot) {
        validateSpot(spot);

        if (spot != null) {
            // Each call appends a new entry without checking for an existing one, so repeated
            // calls for one spot leave duplicates.
            impressions.addElement(new ScreenDate(spot, new Date()));
        }
    }

    /**
     * Null always fails; Spot and AdCollection are checked for validity; any other Record type
     * passes unchecked.
     */
    private static void validateSpot(Record spot) {
        if (spot == null) {
            throw new AppException("NaeAdSpot is null.");
        } else if (spot instanceof Spot) {
            if (!((Spot)spot).hasSpotId()) {
                throw new AppException("NaeIdAdSpot is not valid.");
            }
        } else if (spot instanceof AdCollection) {
            if (!((AdCollection)spot).isValid()) {
                throw new AppException("NaeDynamicAdSpot is not valid.");
            }
        }
    }

    private int indexOf(Record record) {
        for (int i = 0; i < impressions.size(); i++) {
            if (record.equals(((ScreenDate)impressions.
                    elementAt(i)).getScreen())) {
                return i;
            }
        }
        
        return -1;
    }

    private void removeImpression(BaseHandler record) {
        int index;

        if ((index = indexOf(record)) != -1) {
            impressions.removeElementAt(index);
        }
    }

    private Date findStartTime(BaseHandler spot) {
        final Enumeration enumeration = impressions.elements();
        
        while (enumeration.hasMoreElements()){
            ScreenDate pair = (ScreenDate)enumeration.nextElement();
            
            if (spot.equals(pair.getScreen())){
                return pair.getDate();
            }
        }

        return null;
    }

    /**
     * spotId is written after the superclass fields; readFields must read in the same order.
     */
    public void writeFields(DataWriter output) throws IOException {
        super.writeFields(output);
        output.writeString(spotId);
    }

    public void readFields(DataReader input) throws IOException {
        super.readFields(input);
        spotId = input.readString();
    }
}
