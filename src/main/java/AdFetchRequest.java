/*
 * Builds one ad-fetch request and writes it as XML: the constructor marks it cacheable through
 * parameter 3, setAdSpot checks and stores the spot, and onResult writes the ad-fetch element with
 * the spot and any targeting children nested inside it. The spot must be set before onResult runs,
 * because onResult calls the spot's own onResult.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AdFetchRequest extends Fetch implements ResultListener, 
        Marker5 {
    
    private BaseHandler adSpot = null;

    private Vector targetings = null;

    /**
     * No member of this class changes it, so max-count is always written as 1.
     */
    private int maxCount = 1;

    public AdFetchRequest() {
        // Initialize
        targetings = new Vector();

        // Set defaults: parameter 3 marks the fetch as cacheable
        setParameter(3, 1);
    }

    /**
     * How many ads the server may send for the spot.
     */
    public final int getMaxCount() {
        return maxCount;
    }

    public final Record getAdSpot() {
        return adSpot;
    }

    /**
     * A Spot needs a spot id and an AdCollection must be valid, or AppException is thrown; a
     * record of any other type leaves the stored spot unchanged.
     */
    public final void setAdSpot(Record naeAdSpot) {
        if (naeAdSpot == null) {
            throw new AppException("NaeAdSpot is null.");
        } else if (naeAdSpot instanceof Spot) {
            if (((Spot)naeAdSpot).hasSpotId()) {
                adSpot = (BaseHandler)naeAdSpot;
            } else {
                throw new AppException("NaeIdAdSpot is not valid.");
            }
        } else if (naeAdSpot instanceof AdCollection) {
            if (((AdCollection)naeAdSpot).isValid()) {
                adSpot = (BaseHandler)naeAdSpot;
            } else {
                throw new AppException("NaeDynamicAdSpot is not valid.");
            }
        }
    }

    /** 
     * Writes the ad-fetch element.
     */
     public final void onResult(XmlWriter output) {
        final Hashtable attributes = new Hashtable();
        attributes.put("id", "req-" + getId());

        // Cache elements
        if (getParameter(3) > 0) {
            // A positive parameter 3 (the constructor sets 1) gives yes, zero gives no, and a
            // negative value writes no cacheable attribute at all.
            attributes.put("cacheable", "yes");
        } else if (getParameter(3) == 0) {
            attributes.put("cacheable", "no");
        }

        // Limit result
        attributes.put("max-count", getMaxCount() + "");

        // Main element
        output.openTag("ad-fetch", attributes, false);

        adSpot.onResult(output);
        
        // Create targetings
        final Enumeration elements = targetings.elements();

        // The targeting wrapper is written only when the vector has entries, and entries that are
        // not ResultListeners are skipped inside it.
        if (elements.hasMoreElements()) {
            output.openTag("targeting", null, false);

            while (elements.hasMoreElements()) {
                Object object = elements.nextElement();

                if (object instanceof ResultListener) {
                    ((ResultListener)object).onResult(output);
                }
            }

            output.closeTag("targeting");
        }

        // Close main element
        output.closeTag("ad-fetch");
    }

    public final int getType() {
        return 19;
    }
}
