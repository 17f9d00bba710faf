/*
 * Turns SAX events for an XML document rooted at response into callbacks on a ResultCallback. Ack
 * blocks report deactivated ad ids, and ad-response blocks report their status, errors and fully
 * built Advertisement objects. startElement pushes each element name onto tagStack and reads
 * attributes, characters picks up text by checking the stack path, and endElement assembles
 * objects and fires callbacks before it pops. The three handlers share many scratch fields that
 * are cleared only by the reset methods or when the owning element closes, so events must arrive
 * in document order for one document at a time. Global targeting groups are kept by id so that
 * targeting-refs inside later ads can copy their items.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ResponseParser extends DefaultHandler {
    
    // XML response stack
    private Stack tagStack = null;
    
    // Listener interface
    private ResultCallback listener;
    
    /** Parser for ad responses, based on the SAX API */
    public ResponseParser(ResultCallback listener) {
    	tagStack = new Stack();
        this.listener = listener;
        // Puts the request id at -1 and clears the response, ad and action fields, so the first
        // response starts from the same state as later ones.
        resetResponseState();
        resetAdFields();
        resetActionFields();
    }
    
    // list update-related fields
    private int ackId;
    /**
     * Ad ids collected from the deactivate children of the current ack; stays null when there are
     * none, and that null is what the list-update callback receives.
     */
    private Vector deactivatedAdIds;
    /**
     * Set when the ack id lacks the req- prefix or its number does not parse; it blocks deactivate
     * collection and the list-update callback for that ack.
     */
    private boolean ackIdInvalid;
    
    // AD and response fields
    private int adRequestId;
    private String adGuid;
    private String errorCode;
    private String errorDesc;
    /**
     * Set by a bad id or a missing guid; error and ad handling are skipped for the rest of that
     * ad-response, though onStatus still fires when it closes.
     */
    private boolean adResponseInvalid;
    
    // AD content fields
    private boolean hasAdContent;
    private String adId;
    private float priority;
    private boolean cacheable;
    private String creativeId;
    private String textContent;
    /**
     * 0 for ltr, 1 for rtl, 2 for bidi; an absent or unknown dir keeps the current value.
     */
    private byte textDirection;
    private String imageUrl;
    /**
     * Items gathered for the current ad: creatives, key-value lists, location records and actions,
     * handed to the ad as its data items.
     */
    private Vector adContents;
    
    // Active action fields
    private String actionId;
    private String actionUrl;
    private String callNumber;
    private String actionText;
    private byte actionTextDirection;
    private boolean actionAuto;
    
    // AD key-value data fields
    private String metaKey;
    private String metaValue;
    /**
     * Pairs from the key-value children of the current metadata element, added to adContents as
     * one item when metadata closes.
     */
    private HeaderList keyValueData;
    
    // targeting fields
    private float weight;
    /**
     * Global targeting lists keyed by targeting id; never cleared by the reset methods, so ads
     * later in the document can refer to them. A repeated id replaces the earlier list.
     */
    private Hashtable targetingsById;
    private String targetingId;
    private boolean targetingInvalid;
    /**
     * Targeting items for the current ad, from its own targetings and from resolved
     * targeting-refs.
     */
    private Vector targetings;
    /**
     * Items of the global targeting element that is currently open.
     */
    private Vector targetingList;
    /**
     * Spot ids of the current spots element grouped by weight, as Float keys mapped to Vectors of
     * id strings.
     */
    private Hashtable ksTemp;
    /**
     * Name texts collected inside the current channel, bottom of the stack first, which is
     * document order.
     */
    private Stack ksStackTemp;
    private String publisherId;
    private String publicationId;
    /**
     * Tells the publisher close whether any publication was handled, so a publisher-only record is
     * added only when none was.
     */
    private boolean publicationAdded = false;
    private boolean adInvalid;
    
    /** 
     * The start of an element.
     */
    public final void startElement(String ns, String localName, String loc,
        Attributes a) {
        // The qualified name is used, so names are matched exactly as written in the document, any
        // prefix included.
        String elem = loc;
        // Pushing before the checks makes len the depth of this element: 1 for response, 2 for its
        // children, and so on.
        tagStack.push(elem);
        int len = tagStack.size();
        if (len > 0) {
            // A document with any other root is ignored, although the stack is still kept in step.
            if ( ! ((String)tagStack.elementAt(0)).equals("response"))
                return;
            // Only the root's version is checked; an absent version is accepted, while any value
            // other than 1.0 aborts parsing with ParseError.
            if ((len == 1) && (a.getValue("version") != null))
                if ( ! a.getValue("version").equals("1.0"))
                    throw new ParseError("Invalid XML version");
            if ((len > 1) && ((String)tagStack.elementAt(1)).equals("ack")) {
                // The ack element itself: an id of req-42 gives ackId 42, while an id such as 42
                // or req-x marks the ack invalid.
                if (len == 2) {
                    try {
                        String id = a.getValue("id");
                        if(id.startsWith("req-")){
                            ackId = Integer.parseInt(id.substring("req-".length()));
                        }else{
                            ackIdInvalid = true;
                        }
                    } catch (NumberFormatException e) {
                        ackIdInvalid = true;
                    }
                }
                if ( ! ackIdInvalid) {
                    // Only deactivate elements directly under ack count; one without an ad-id
                    // attribute is skipped.
                    if ((len == 3) && (elem.equals("deactivate"))) {
                        String val = a.getValue("ad-id");
                        if (val != null) {
                            if (deactivatedAdIds == null)
                                deactivatedAdIds = new Vector();
                            deactivatedAdIds.addElement(val);
                        }
                    }
                }
            }
            // Matches any element inside a global targeting
            // (response/global-data/targetings/targeting/...) or inside an ad's own targeting
            // (response/ad-response/ad/targetings/targeting/...).
            if (((len > 3) &&
            	((String)tagStack.elementAt(1)).equals("global-data") &&
            	((String)tagStack.elementAt(2)).equals("targetings") &&
            	((String)tagStack.elementAt(3)).equals("targeting")) ||
            	((len > 4) &&
                ((String)tagStack.elementAt(1)).equals("ad-response") &&
                ((String)tagStack.elementAt(2)).equals("ad") &&
                ((String)tagStack.elementAt(3)).equals("targetings") &&
                ((String)tagStack.elementAt(4)).equals("targeting"))) {
                // Index 3 is targeting only on the global path, since on the ad path it is
                // targetings; the depths checked below differ by one between the two paths.
                boolean isGlobalTargeting = ((String)tagStack.elementAt(3)).equals("targeting");
                // A global targeting needs an id; without one every child is ignored until the
                // group closes, and nothing is stored for it.
                if (len == 4 && isGlobalTargeting) {
                    targetingId = a.getValue("id");
                    if (targetingId == null) {
                        targetingInvalid = true;
                    } else {
                        targetingList = new Vector();
                    }
                } else if (targetings == null) {
                    // Ad-specific targeting adds straight into the ad's vector, so it is created
                    // on the first element inside it.
                    targetings = new Vector();
                }
                if ( ! targetingInvalid) {
                    // A start or end that IsoDateTime rejects is dropped, and a DateRange is added
                    // when at least one bound parsed, so a range may be open at either end.
                    if (elem.equals("validity")) {
                        if ((isGlobalTargeting && len == 5) || (!isGlobalTargeting && len == 6)) {
                            IsoDateTime start = null;
                            IsoDateTime end = null;
                            String str = a.getValue("start");
                            if (str != null) {
                                try {
                                    start = new IsoDateTime(str);
                                } catch (IllegalArgumentException e) {}
                            }
                            str = a.getValue("end");
                            if (str != null) {
                                try {
                                    end = new IsoDateTime(str);
                                } catch (IllegalArgumentException e) {}
                            }
                            if (start != null || end != null) {
                                DateRange targeting =
                                    new DateRange(start, end);
                                if (isGlobalTargeting) {
                                    targetingList.addElement(targeting);
                                } else {
                                    targetings.addElement(targeting);
                                }
                            }
                        }
                    }
                    // The weight is read when the element opens and then applies to the spot-id
                    // text, channel names or publisher entries that follow.
                    if (elem.equals("spot-id") || elem.equals("channel") || elem.equals("publisher")) {
                        String val = a.getValue("weight");
                        if (val != null) {
                            try {
                                weight = Float.parseFloat(val);
                            } catch (NumberFormatException e) {
                                weight = 0;
                            }
                        }
                    }
                }
            }
            if ((len > 1) && ((String)tagStack.elementAt(1)).equals("ad-response"))
            {
                // Same req- rule as for ack, but here a missing id is also caught and marks the
                // response invalid.
                if (len == 2) {
                    try {
                        String id = a.getValue("id");
                        if(id.startsWith("req-")){
                            adRequestId = Integer.parseInt(id.substring("req-".length()));
                        }else{
                            adResponseInvalid = true;
                        }                        
                    } catch (Exception e) {
                        adResponseInvalid = true;
                    }
                    adGuid = a.getValue("guid");
                    if (adGuid == null)
                        adResponseInvalid = true;
                }
                if ( ! adResponseInvalid &&
                    (len == 3) && ((String)tagStack.elementAt(2)).equals("error")) {
                    errorCode = a.getValue("code");
                    errorDesc = a.getValue("desc");
                }
                if ( ! adResponseInvalid &&
                    (len > 2) && ((String)tagStack.elementAt(2)).equals("ad"))
                {
                    // Opening an ad: a missing id, a priority that does not parse as a float (a
                    // missing one included) or a cacheable value rejected by
                    // TextUtils.parseBoolean makes the ad invalid, so its children are ignored and
                    // it is not delivered.
                    if (len == 3) {
                        adId = a.getValue("id");
                        if (adId == null){
                            adInvalid = true;
                        }
                        try {
                            priority = 
                                Float.parseFloat(a.getValue("priority"));
                        } catch (Exception e) {
                            adInvalid = true;
                        }
                        try {
                            cacheable = TextUtils.parseBoolean(
                                a.getValue("cacheable"));
                        } catch (Exception e) {
                            adInvalid = true;
                        }
                    }
                    if ( ! adInvalid &&
                        (len > 3) && ((String)tagStack.elementAt(3)).equals("data"))
                    {
                        // Only text and image directly under data set the creative id; their
                        // content arrives later through characters.
                        if (len == 5 && elem.equals("text")) {
                            creativeId = a.getValue("id");
                            String textDirStr = a.getValue("dir");
                            if ("rtl".equals(textDirStr)) {
                                textDirection = 1;
                            }
                            if ("ltr".equals(textDirStr)) {
                                textDirection = 0;
                            }
                            if ("bidi".equals(textDirStr)) {
                                textDirection = 2;
                            }
                        }
                        if (len == 5 && elem.equals("image")) {
                            creativeId = a.getValue("id");
                        }
                    }
                    // A position under metadata adds a LocationRecord at once; a missing or
                    // non-numeric lat or long drops only this record.
                    if (! adInvalid
                            && len == 5
                            && ((String) tagStack.elementAt(3)).equals("metadata")
                            && ((String) tagStack.elementAt(4)).equals("position")) {
                        try {
                            double lat = Double.parseDouble(a.getValue("lat"));
                            double lng = Double.parseDouble(a.getValue("long"));

                            if(adContents==null){
                                adContents = new Vector();
                            }
                            adContents.addElement(new LocationRecord(lat, lng));
                        } catch (Exception e) {
                        }
                    }
                    if (! adInvalid
                            && len == 4
                            && ((String) tagStack.elementAt(3)).equals("targeting-refs")) {
                        // ids is a space-separated list, each id looked up in the stored global
                        // groups and that group's items appended. For ids "t1 t2", where t1 holds
                        // two items and t2 is unknown, two items are appended; refs seen before
                        // any global group closed add nothing.
                        String w = a.getValue("ids");
                        if (w != null) {
                            Vector ids = splitTokens(w, ' ');
                            if (ids.size() > 0 && targetings == null) {
                                targetings = new Vector();
                            }
                            if (targetingsById != null) {
                                for (Enumeration e = ids.elements(); e.hasMoreElements();) {
                                    Vector groupRef =
                                        (Vector)targetingsById.get(
                                            ((String)e.nextElement()));
                                    if (groupRef != null) {
                                        for (Enumeration f = groupRef.elements();
                                                f.hasMoreElements();) {
                                           GainControl controlRef  =
                                                (GainControl)f.nextElement();
                                            targetings.addElement(controlRef);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (! adInvalid
                            && len > 4
                            && ((String) tagStack.elementAt(3)).equals("actions")
                            && (((String) tagStack.elementAt(4)).equals("url-action")
                                || ((String) tagStack.elementAt(4)).equals("call-action"))) {
                        // Opening an action: the id is required, and a missing one throws
                        // ParseError, which ends the whole parse. auto is overwritten only when
                        // the attribute is present.
                        if (len == 5) {
                            actionId = a.getValue("id");
                            if (actionId == null){
                                throw new ParseError("Invalid action id");
                            }
                            String value = a.getValue("auto");
                            if (value != null){
                                actionAuto = TextUtils.parseBoolean(value);
                            }
                        }
                        // characters appends to the url and text, so each starts empty
                        if (len == 6 && elem.equals("url")) {
                            actionUrl = null;
                        }
                        if (len == 6 && elem.equals("text")) {
                            actionText = null;
                            String textDirStr = a.getValue("dir");
                            // Same direction mapping as for ad text, kept separately for the
                            // action.
                            if ("rtl".equals(textDirStr)) {
                                actionTextDirection = 1;
                            }
                            if ("ltr".equals(textDirStr)) {
                                actionTextDirection = 0;
                            }
                            if ("bidi".equals(textDirStr)) {
                                actionTextDirection = 2;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /** 
     * The end of an element.  For certain events, it invokes a callback
     * interface that causes the application to propagate the data into
     * meaningful classes.
     */
    public final void endElement(String ns, String localname, String loc)
    {
        String elem = loc;
        // The closing element is still on the stack, so len is its depth, as in startElement; the
        // pop in finally runs even when a callback throws, which keeps the stack in step with the
        // document.
        int len = tagStack.size();
        
        try {
            if (len > 0) {
                if ( ! ((String)tagStack.elementAt(0)).equals("response"))
                    return;
                // When the ack closes, the list is reported, then the ack fields are cleared so
                // the next ack starts fresh.
                if ((len == 2) && elem.equals("ack")) {
                    if ( ! ackIdInvalid)
                        listener.onListUpdated(ackId, deactivatedAdIds);
                    deactivatedAdIds = null;
                    ackId = -1;
                    ackIdInvalid = false;
                }
                
                // end a targeting group
                if (((len > 3) &&
                    ((String)tagStack.elementAt(1)).equals("global-data") &&
                    ((String)tagStack.elementAt(2)).equals("targetings") &&
                    ((String)tagStack.elementAt(3)).equals("targeting")) ||
                    ((len > 4) &&
                    ((String)tagStack.elementAt(1)).equals("ad-response") &&
                    ((String)tagStack.elementAt(2)).equals("ad") &&
                    ((String)tagStack.elementAt(3)).equals("targetings") &&
                    ((String)tagStack.elementAt(4)).equals("targeting"))) {
                    boolean isGlobalTargeting = ((String)tagStack.elementAt(3)).equals("targeting");
                    // When a global targeting closes, its list is stored under its id only if the
                    // group is valid and the list is non-empty. The group state and weight are
                    // then cleared, so the next group starts with weight 0.
                    if (len == 4 && isGlobalTargeting) {
                        if ( ! targetingInvalid && targetingList.size() > 0) {
                            if (targetingsById == null) {
                                targetingsById = new Hashtable();
                            }
                            targetingsById.put(targetingId, targetingList);
                        }
                        targetingId = null;
                        targetingInvalid = false;
                        targetingList = null;
                        weight = 0;
                    }
                    // end of list of keyword spots
                    if (((isGlobalTargeting && len == 5 && ((String) tagStack.elementAt(4)).equals("spots")) ||
                    	(!isGlobalTargeting && len == 6 && ((String) tagStack.elementAt(5)).equals("spots"))) && ksTemp != null)
                    {
                        for(Enumeration e = ksTemp.keys(); e.hasMoreElements();) {
                                    Float f = (Float) e.nextElement();
                                   Vector v = (Vector) ksTemp.get(f);
                                   WeightedIdList weighted = new WeightedIdList(v, f.floatValue());
                                   if (isGlobalTargeting) {
                                       targetingList.addElement(weighted);
                                   } else {
                                       targetings.addElement(weighted);
                                   }
                        }
                        ksTemp = null;
                    }
                    // end of list of channels
                    if (elem.equals("channel") && ((ksStackTemp != null) && (weight != 0))) {
                       // When a channel inside channels closes with collected names and a nonzero
                       // weight, its names become one WildcardNameRule at that weight.
                       if ((isGlobalTargeting && len > 5 && ((String) tagStack.elementAt(4)).equals("channels")) ||
                          (!isGlobalTargeting && len > 6 && ((String) tagStack.elementAt(5)).equals("channels")))
                       {
                                String[] patternList = new String[ksStackTemp.size()];
                                ksStackTemp.copyInto(patternList);
                                ksStackTemp = null;
                                WildcardNameRule wildcardChannelRule = new WildcardNameRule(patternList, weight);
                                if (isGlobalTargeting) {
                                    targetingList.addElement(wildcardChannelRule);
                                } else {
                                    targetings.addElement(wildcardChannelRule);
                                }
            			}
            		}
                    // end of a list of publications
                    if (weight != 0  && publisherId != null && publisherId.length() > 0) { 
                        if ((isGlobalTargeting && len >= 6 && ((String) tagStack.elementAt(4)).equals("publishers") &&
                        		((String) tagStack.elementAt(5)).equals("publisher"))
                            || (!isGlobalTargeting && len >= 7 && ((String) tagStack.elementAt(5)).equals("publishers") &&
                            ((String) tagStack.elementAt(6)).equals("publisher")))
                        {
                            // When a publication closes, a non-empty publication-id yields a
                            // record carrying publisher, publication and weight. publicationAdded
                            // is set even for an empty id, so the publisher then gets no
                            // publisher-only record.
                            if (elem.equals("publication") && ((isGlobalTargeting && len == 7) || 
                                (!isGlobalTargeting && len == 8))) { 
                                if (publicationId != null && publicationId.length() > 0) {
                                    PublicationRecord pubRec = new PublicationRecord(publisherId, publicationId, weight);
                                    if (isGlobalTargeting) {
                                        targetingList.addElement(pubRec);
                                    } else {
                                        targetings.addElement(pubRec);
                                    }
                                }
                                publicationId = null;
                                publicationAdded = true;
                            }
                            // At the publisher's own depth (6 on the global path, 7 on the ad
                            // path), a publisher with no handled publication gets one record with
                            // a null publication; the publisher state is then cleared.
                            if ((elem.equals("publisher") && isGlobalTargeting && len == 6) || 
                                (!isGlobalTargeting && len == 7)) {
                                if (!publicationAdded) { //add the publisher with no publications. 
                                    PublicationRecord pubRec = new PublicationRecord(publisherId, null, weight);
                                    if (isGlobalTargeting) {
                                        targetingList.addElement(pubRec);
                                    } else {
                                        targetings.addElement(pubRec);
                                    }
                                }
                                publisherId = null;
                                publicationAdded = false;
                            }
                        } 
                    }
                }
              
                if ((len >= 2) &&
                    ((String)tagStack.elementAt(1)).equals("ad-response"))
                {
                    // When an ad-response closes, onStatus always fires, with -1 if the id did not
                    // parse. The response and ad state is then cleared.
                    if (len == 2) {
                        listener.onStatus(adRequestId);
                        resetResponseState();
                    }
                    // An error is reported only when it carried a code attribute.
                    if ( ! adResponseInvalid &&
                        (len == 3) &&
                        ((String)tagStack.elementAt(2)).equals("error") &&
                        errorCode != null) {
                        listener.onEvent(adRequestId, errorCode, errorDesc);
                    }   
                        
                    if ( ! adResponseInvalid &&                              
                        (len >= 3) &&
                        ((String)tagStack.elementAt(2)).equals("ad"))
                    {
                        // When the ad closes, it is delivered only when valid and holding at least
                        // one text or image creative, and targetings are attached only when
                        // non-empty. The state is reset either way, so the next ad in the same
                        // response starts empty.
                        if (len == 3) {
                            if ( ! adInvalid && hasAdContent) {
                                Advertisement ad = new Advertisement();
                                ad.setGuid(adGuid);
                                ad.setId(adId);
                                ad.setPriority(priority);
                                ad.setCacheable(cacheable);
                                if (adContents != null) {
                                    ad.setDataItems(adContents);
                                }
                                if (targetings != null && targetings.size() > 0) {
                                    ad.setExtraItems(targetings);
                                }
                                listener.onItemChanged(ad, adRequestId);
                            }
                            resetAdFields();
                        }

                        if ( ! adInvalid
                                && (len > 4)
                                && ((String)tagStack.elementAt(3)).equals("data"))
                        {
                            // When a text element closes, its collected text becomes a
                            // TextCreative; a text element with no characters adds nothing.
                            // Direction and creative id are reset after each text.
                            if (len == 5 && ((String)tagStack.elementAt(4)).equals("text")) {
                                if (textContent != null) {
                                    if(adContents==null){
                                        adContents = new Vector();
                                    }
                                    adContents.addElement(
                                        new TextCreative(textContent, textDirection, creativeId));
                                    hasAdContent = true;
                                }
                                textContent = null;
                                textDirection = 0;
                                creativeId = null;
                            }
                            if (len == 5 &&
                                ((String)tagStack.elementAt(4)).equals("image")) {
                                if (imageUrl != null) {
                                    if(adContents==null){
                                        adContents = new Vector();
                                     }
                                    //fix url of image from iservletcreativeid to iservlet?creativeid
                                    int pos = imageUrl.indexOf("iservletcreativeid"); 
                                    if(pos > -1){
                                        StringBuffer newUrl = new StringBuffer(imageUrl);
                                        newUrl.insert(pos + "iservlet".length(), "?");
                                        imageUrl =newUrl.toString();
                                    }
                                    adContents.addElement(new ImageContent(imageUrl, creativeId));
                                    hasAdContent = true;
                                }
                                imageUrl = null;
                                creativeId = null;
                            }
                        }

                        if ( ! adInvalid
                                && (len > 3)
                                && ((String)tagStack.elementAt(3)).equals("metadata"))
                        {
                            // When metadata closes, all of its key-value pairs go into adContents
                            // as a single HeaderList item.
                            if (len == 4) {
                                if (keyValueData != null) {
                                    if(adContents==null){
                                        adContents = new Vector();
                                    }
                                    adContents.addElement(keyValueData);
                                }
                                keyValueData = null;
                            }
                            // A pair is kept only when both key and value text were seen; either
                            // one missing drops the pair.
                            if (len == 5 && ((String)tagStack.elementAt(4)).equals("key-value")) {
                                if (metaKey != null && metaValue != null) {
                                    if (keyValueData == null)
                                        keyValueData = new HeaderList();
                                    keyValueData.addItem(metaKey, metaValue);
                                }
                                metaKey = null;
                                metaValue = null;
                            }
                        }
                        if (! adInvalid
                                && len > 3
                                && ((String) tagStack.elementAt(3)).equals("actions")) {
                            if (len == 4) {
                                // When actions closes, the action fields are cleared so that
                                // nothing leaks into a later actions element.
                                resetActionFields();
                            }

                            // A url-action needs both its id and url text; without either it adds
                            // nothing.
                            if (len == 5
                                    && ((String) tagStack.elementAt(4)).equals("url-action")
                                    && actionId != null
                                    && actionUrl != null) {
                                if(adContents==null){
                                    adContents = new Vector();
                                }
                                // Once adContents holds an item whose isEnabled is true, later
                                // actions are dropped. Otherwise an auto action first removes
                                // items whose isEnabled is false, then is added.
                                if(!containsActiveAction(adContents)){
                                    if (actionAuto) {
                                        removeInactiveActions(adContents);
                                    }
                                    adContents.addElement(new MediaItem(actionId,
                                            actionUrl, actionText,
                                            actionTextDirection, actionAuto));
                                }
                            }
                            // A call-action needs an id and number text, and is then handled the
                            // same way as a url-action.
                            if (len == 5
                                    && ((String) tagStack.elementAt(4)).equals("call-action")
                                    && actionId != null
                                    && callNumber != null) {
                                if(adContents==null){
                                    adContents = new Vector();
                                }
                                if(!containsActiveAction(adContents)){
                                    if (actionAuto) {
                                        removeInactiveActions(adContents);
                                    }
                                    adContents.addElement(new NumberedItem(actionId, callNumber, actionText,
                                            actionTextDirection, actionAuto));
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            tagStack.pop();
        }
    }

    private static void removeInactiveActions(Vector adContents) {
        // Walks backwards so that removing an element does not shift the ones not yet checked.
        // Only SerializableItem instances whose isEnabled is false are removed, and all other
        // content stays.
        int size = adContents.size();
        for(int i = size-1; i >= 0; i--){
            Object element = adContents.elementAt(i);
            if(element instanceof SerializableItem){
                if(!((SerializableItem)element).isEnabled()){
                    adContents.removeElementAt(i);
                }
            }
        }
    }

    private static boolean containsActiveAction(Vector adContents) {
        // Stops at the first SerializableItem whose isEnabled is true; an empty vector gives
        // false.
        boolean actionFound = false;
        int size = adContents.size();
        for(int i=0 ; i < size; i++){
            Object content = adContents.elementAt(i);
            if(content instanceof SerializableItem){
                if(((SerializableItem)content).isEnabled()){ // only one action
                    actionFound = true;
                    break;
                }
            }
        }
        return actionFound;
    }

    /** 
     * A callback when a range of characters is discovered.
     * For our need, we probably only care about the characters
     * within a particular element.  The parser calls us
     * for entire ranges and for runs of whitespace.
     */
    public final void characters(char[] contents, int pos, int len)
    {
        // SAX may deliver one text node in several calls; ad text, image URLs and action urls and
        // texts are appended, while other values are overwritten, so a split value keeps only its
        // last piece.
        String sGlob = new String(contents, pos, len);
        // n is the depth of the element whose text this is, since characters arrive while it is on
        // top of the stack.
        int n = tagStack.size();
        if ((n > 1) && ((String)tagStack.elementAt(0)).equals("response")) {
            if (!targetingInvalid && (n >= 4) &&
        		((String)tagStack.elementAt(1)).equals("global-data") &&
        		((String)tagStack.elementAt(2)).equals("targetings") &&
                ((String)tagStack.elementAt(3)).equals("targeting") ||
        		(n >= 5) &&
                ((String)tagStack.elementAt(1)).equals("ad-response") &&
                ((String)tagStack.elementAt(2)).equals("ad") &&
                ((String)tagStack.elementAt(3)).equals("targetings") &&
                ((String)tagStack.elementAt(4)).equals("targeting")) {
                    // Tells the global path from the ad path the same way as startElement, which
                    // fixes the depths below.
                    boolean isGlobalTargeting = ((String)tagStack.elementAt(3)).equals("targeting");
            	// a spot-id has been reported (for global or ad-specific targeting)
            	if ((weight != 0) && 
            			isGlobalTargeting && n == 6 && ((String) tagStack.elementAt(4)).equals("spots") &&
            			((String) tagStack.elementAt(5)).equals("spot-id") || 
            			!isGlobalTargeting && n == 7 && ((String) tagStack.elementAt(5)).equals("spots") &&
            			((String) tagStack.elementAt(6)).equals("spot-id")) {
            			// Float keys compare by value, so spot ids at equal weights share one
            			// group; a spot id seen while the weight is 0 is left out.
            			if (ksTemp == null) {
            				ksTemp = new Hashtable();
            			}
            			Vector v = (Vector) ksTemp.get(new Float(weight));
            			if (v == null) {
            				v = new Vector();
            				ksTemp.put(new Float(weight), v);
            			}
            			v.addElement(sGlob);
            	}
            	
            	if ((weight != 0) && 
            			((String) tagStack.elementAt(n - 1)).equals("name") &&
            			isGlobalTargeting && n > 6 && ((String) tagStack.elementAt(4)).equals("channels") &&
                		((String) tagStack.elementAt(5)).equals("channel") ||
                		!isGlobalTargeting && n > 7 && ((String) tagStack.elementAt(5)).equals("channels") &&
                		((String) tagStack.elementAt(6)).equals("channel")) {
                	// Channel name text is pushed here and becomes part of the WildcardNameRule
                	// built when the channel closes.
                	if (ksStackTemp == null) {
                		ksStackTemp = new Stack();
                	} 
               		ksStackTemp.push(sGlob);
            	}
           	// publisher
           	if ((isGlobalTargeting && n >= 6 && ((String) tagStack.elementAt(4)).equals("publishers") &&
              		((String) tagStack.elementAt(5)).equals("publisher")) || 
              		(!isGlobalTargeting && n >= 7 && ((String) tagStack.elementAt(5)).equals("publishers") &&
               		((String) tagStack.elementAt(6)).equals("publisher"))) 
           	{
            		// retrieve publisher id
           		if ((isGlobalTargeting && n == 7 && ((String) tagStack.elementAt(6)).equals("publisher-id")) || 
           			(!isGlobalTargeting && n == 8 && ((String) tagStack.elementAt(7)).equals("publisher-id"))) {
          			// publisher-id text is later used by the publication and publisher closes in
          			// endElement.
          			publisherId = sGlob;
           		}
           		// retrieve publication id
           		if ((isGlobalTargeting && n == 8 && ((String) tagStack.elementAt(6)).equals("publication") &&
                   	((String) tagStack.elementAt(7)).equals("publication-id")) ||
                   	(!isGlobalTargeting && n == 9 && ((String) tagStack.elementAt(7)).equals("publication") &&
                  	((String) tagStack.elementAt(8)).equals("publication-id"))) 
              	{
           			// publication-id text, taken only inside a publication of the current
           			// publisher.
           			publicationId = sGlob;
              	}
           	}

            }
            if ( ! adResponseInvalid && ! adInvalid &&
                (n > 3) &&
                ((String)tagStack.elementAt(1)).equals("ad-response") &&
                ((String)tagStack.elementAt(2)).equals("ad"))
            {
                if (n > 4 && ((String)tagStack.elementAt(3)).equals("data"))
                {
                    if (n == 5 &&
                        ((String)tagStack.elementAt(4)).equals("text"))
                        textContent = (textContent == null) ? sGlob : textContent + sGlob;
                    if (n == 5 &&
                        ((String)tagStack.elementAt(4)).equals("image"))
                        imageUrl = (imageUrl == null) ? sGlob : imageUrl + sGlob;
                    if (n == 5)
                        ((String)tagStack.elementAt(4)).equals("markup");
                }
                if (n > 5 &&
                        ((String)tagStack.elementAt(3)).equals("metadata") &&
                        ((String)tagStack.elementAt(4)).equals("key-value"))
                {
                    if (n == 6 &&
                        ((String)tagStack.elementAt(5)).equals("key"))
                        metaKey = sGlob;
                    if (n == 6 &&
                        ((String)tagStack.elementAt(5)).equals("value"))
                        metaValue = sGlob;
                }
                if (n > 5 &&
                        ((String)tagStack.elementAt(3)).equals("actions") &&
                        (((String)tagStack.elementAt(4)).equals("url-action")
                                || ((String)tagStack.elementAt(4)).equals("call-action")))
                {
                    if (n == 6 &&
                        ((String)tagStack.elementAt(5)).equals("text"))
                        actionText = (actionText == null) ? sGlob : actionText + sGlob;
                    if (n == 6 &&
                        ((String)tagStack.elementAt(4)).equals("url-action") &&
                        ((String)tagStack.elementAt(5)).equals("url"))
                        actionUrl = (actionUrl == null) ? sGlob : actionUrl + sGlob;
                    if (n == 6 &&
                    	((String)tagStack.elementAt(4)).equals("call-action") &&
                        ((String)tagStack.elementAt(5)).equals("number"))
                        callNumber = sGlob;
                }
            }
        }
    }
    
    /** Resets all fields corresponding to a response */
    private void resetResponseState() {
        // -1 marks that no request id has been parsed yet; the ad reset also clears the action
        // fields.
        adRequestId = -1;
        adGuid = null;
        errorCode = null;
        errorDesc = null;
        adResponseInvalid = false;
        resetAdFields();
    }
    
    /** Resets all fields corresponding to an ad */
    private void resetAdFields() {
        // The global targeting state (the stored groups, weight, publisher and channel fields) is
        // not touched here, so it outlives ads and responses.
        adId = null;
        priority = 0;
        cacheable = false;
        creativeId = null;
        textContent = null;
        textDirection = 0;
        imageUrl = null;
        adContents = null;
        keyValueData = null;
        targetings = null;
        adInvalid = false;
        hasAdContent = false;
        resetActionFields();
    }
    
    /** Resets all fields corresponding to an active action */
    private void resetActionFields() {
        actionId = null;
        actionUrl = null;
        callNumber = null;
        actionText = null;
        actionTextDirection = 0;
        actionAuto = false;
    }
    
    /** Splits a string into tokens separated by a space */
    private static Vector splitTokens(String data, char separator) {
        // Splits at each space character: "t1 t2" gives [t1, t2], while double or trailing spaces
        // produce empty tokens that match no stored group. An empty string gives an empty Vector.
        Vector tokens = new Vector();
        int start;
        int end;
        start = 0;
        end = 0;
        while (end < data.length()) {
            end = data.indexOf(' ', start);
            if (end < 0) end = data.length();
            tokens.addElement(data.substring(start, end));
            start = end + 1;
        }
        return tokens;
    }
}
