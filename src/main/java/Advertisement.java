import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The top level of the advertisement object hierarchy. It holds a
 * collection of ad data items (such as images or text) and a
 * collection of extra items.
 */
public final class Advertisement 
    implements Persistable2, Marker4 
{

    private String id;
    private String guid;

    private float priority;

    private boolean cacheable;
    /**
     * Holds the URIs of the ContentResponse items in dataItems, kept in step by addItem, the
     * replace methods and setDataItems.
     */
    private Vector dataNames;

    private Vector dataItems = new Vector();

    private Vector extraItems;

    private Date lastAccess;

    private boolean ready;

    public Advertisement() 
    {
        dataNames = new Vector();
    }


    /**
     * Handle a click on one of the items displayed by this
     * advertisement. If there is no impression for this
     * advertisement and spot in progress, an exception is
     * thrown.
     *
     * @param content The item of the advertisement that was
     * clicked on. 
     * @param adSpot The non-null ad spot setting.
     */
    public final void handleClick(Named content, Record adSpot)
        throws ConnectionNotFoundException
    {
	// A null spot is rejected before any validation or impression lookup.
	if (adSpot == null) {
	    throw new AppException("NaeAdSpot is null.");
	}

	// Validate the adspot.
	if (adSpot instanceof Spot) {
	    if (!((Spot)adSpot).hasSpotId()) {
		throw new AppException("NaeIdAdSpot is not valid.");
	    }
	} else if (adSpot instanceof AdCollection) {
	    if (!((AdCollection)adSpot).isValid()) {
		throw new AppException("NaeDynamicAdSpot is not valid.");
	    }
	}

	// Check that an impression has been started for this spot.
        boolean found = false;
        Enumeration enu = dataItems.elements();
        CacheListener element;
        while (enu.hasMoreElements()) {
            // Every data item must be a CacheListener, or this cast throws ClassCastException.
            element = (CacheListener)enu.nextElement();
            if (element instanceof AdImpression) {
                AdImpression impl = (AdImpression)element;
                if (impl.isStarted(adSpot)) {
                    found = true;
                    break;
                }
            }
        }

        if (found) {
	    //
	    // Send the click url to the AnalyticsClient.
	    //

            String uri = null;
            AnalyticsClient m_consumer = null;
            try {
                m_consumer = AnalyticsClient.getInstance();
                // Only MediaItem and NumberedItem contents yield a click target; a null content,
                // or any other type, returns silently without opening or logging anything.
                if (content instanceof MediaItem) 
                    uri = ((MediaItem)content).mediaUrl;
                else if (content instanceof NumberedItem) 
                    uri = "tel:" + ((NumberedItem)content).number;
                else {
		    // Not a clickable item; nothing to do.
                    return;
                }
            
                // Open the click target.
                m_consumer.openUrl(uri);

                // Log the click.
                m_consumer.logError((SerializableItem)content, (BaseHandler)adSpot, this.guid);

            } catch(ConnectionNotFoundException ce) {
                throw ce;
            } catch(AppException pe) {
                throw pe;
            }
        } else {
            throw new AppException("Impression has not been started.");
        }
    }

    /**
     * Handle a click on the first enabled item in an ad. If no item
     * is enabled, the last SerializableItem found (or null) is used.
     *
     * @param adSpot The settings related to this ad spot.
     * @see #handleClick
     */
    public final void clickFirst(Record adSpot) 
        throws ConnectionNotFoundException
    {
        // If no item is enabled, the last SerializableItem in the list is kept; with none at all,
        // null is passed and handleClick returns without action once the impression check passes.
        SerializableItem first = null;
        Object item;
        for (int i = 0, count = dataItems.size(); i < count; i++)
        {
            item = dataItems.elementAt(i);
            if (item instanceof SerializableItem)
            {
                first = (SerializableItem)item;

                if (first.isEnabled()) {
                    break;
                }
            }
        }

        handleClick(first, adSpot);
         
    }

    /**
     * Get the Vector of all items that need to be displayed in the ad.
     *
     * @return the Vector of items
     */
    public final Vector getDisplayItems()
    {
        int count = dataItems.size();
        Vector items;
        // With an enabled action, Named items are filtered out into a new Vector; otherwise the
        // live dataItems Vector itself is returned, so callers can change this ad's items through
        // it.
        if (hasValidAction()) {
            items = new Vector(count);
            Object item;
            for (int i = 0; i < count; i++) {
                item = dataItems.elementAt(i);
                if (!(item instanceof Named)) {
                    items.addElement(item);
                }
            }
        } else {
            items = dataItems;
        }
        return items;
    }

    /**
     * Return true if any item is an enabled SerializableItem.
     */
    public final boolean hasValidAction()
    {
        boolean has = false;
        for (int i = 0, count = dataItems.size(); i < count; i++)
        {
            Object item = dataItems.elementAt(i);
            if (item instanceof SerializableItem) {
                SerializableItem dCreat = (SerializableItem)item;
                if (dCreat.isEnabled()) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * Get all items of a particular type in this ad. Returns empty
     * Vector if there are none.
     *
     * @param type The type code of the items to return.
     */
    public final Vector getItemsByType(final int type)
    {
        Vector items = new Vector();
        switch (type)
        {
        case 11:
            for (int i = 0; i < dataItems.size(); i++) {
                if (dataItems.elementAt(i) instanceof ImageContent) {
                    items.addElement(dataItems.elementAt(i));
                }
            }
            break;
        case 12:
            for (int i = 0; i < dataItems.size(); i++) {
                if (dataItems.elementAt(i) instanceof TextCreative) {
                    items.addElement(dataItems.elementAt(i));
                }
            }
            break;
        case 13:
            // Types 13 to 15 (Named, MediaItem, NumberedItem) are returned only when there is no
            // enabled action, matching what getDisplayItems hides.
            if (!hasValidAction()) {
                for (int i = 0; i < dataItems.size(); i++) {
                    if (dataItems.elementAt(i) instanceof Named) {
                        items.addElement(dataItems.elementAt(i));
                    }
                }
            }
            break;
        case 14:
            if (!hasValidAction()) {
                for (int i = 0; i < dataItems.size(); i++) {
                    if (dataItems.elementAt(i) instanceof MediaItem) {
                        items.addElement(dataItems.elementAt(i));
                    }
                }
            }
            break;
        case 15:
            if (!hasValidAction()) {
                for (int i = 0; i < dataItems.size(); i++) {
                    if (dataItems.elementAt(i) instanceof NumberedItem) {
                        items.addElement(dataItems.elementAt(i));
                    }
                }
            }
            break;
        case 16:
            for (int i = 0; i < dataItems.size(); i++) {
                if (dataItems.elementAt(i) instanceof LocationRecord) {
                    items.addElement(dataItems.elementAt(i));
                }
            }
            break;
        case 17:
            for (int i = 0; i < dataItems.size(); i++) {
                if (dataItems.elementAt(i) instanceof HeaderList) {
                    items.addElement(dataItems.elementAt(i));
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Argument type has not valid value");
        }
        return items;
    }

    /**
     * Get all extras of a particular type. Returns empty Vector if
     * there are none.
     *
     * @param type The type code of the extras to return.
     */
    public final Vector getExtrasByType(final int type)
    {
        Vector items = new Vector();
        // With no extras set, every type code, including invalid ones, returns an empty Vector
        // instead of throwing.
        if (extraItems == null) {
            return items;
        }
        switch (type)
        {
        case 31:
            for (int i = 0; i < extraItems.size(); i++) {
                if (extraItems.elementAt(i) instanceof DateRange) {
                    items.addElement(extraItems.elementAt(i));
                }
            }
            break;
        case 32:
            for (int i = 0; i < extraItems.size(); i++) {
                if (extraItems.elementAt(i) instanceof WeightedIdList) {
                    items.addElement(extraItems.elementAt(i));
                }
            }
            break;
        case 33:
            for (int i = 0; i < extraItems.size(); i++) {
                if (extraItems.elementAt(i) instanceof WildcardNameRule) {
                    items.addElement(extraItems.elementAt(i));
                }
            }
            break;
            
	case 34:
            for (int i = 0; i < extraItems.size(); i++) {
                if (extraItems.elementAt(i) instanceof PublicationRecord) {
                    items.addElement(extraItems.elementAt(i));
                }
            }
            break;
            
	default:
            throw new IllegalArgumentException("Invalid type: " + type);
	}

	return items;
    }



    //
    // ACCESSORS
    //

    public final String getId() 
    {
	return this.id;
    }
    
    public final int getType() {
	return 10;
    }

    public final Vector getDataNames() 
    {
        return this.dataNames;
    }

    /**
     * All data items of the ad, in the order their indices are used by replaceItemAt.
     */
    public final Vector getParts()
    {
        return this.dataItems;
    }

    //
    // IO METHODS
    //

    /**
     * Write the ad's header information, the non-content
     * serializable items and the extra items to a stream.
     */
    public final void writeFields(DataWriter output) throws IOException
    {
        DataWriter bytes = new DataWriter();
        int count = 0;
        // The field order written here must match readFields, except that this leading type code
        // is not read back there and is presumably consumed by the caller that selects the reader.
        output.writeInt(10);

        output.writeString(id);

        output.writeString(guid);

        output.writeFloat(priority);

        output.writeDate(lastAccess);

        CacheListener item;
        // Items are first serialised into a separate buffer, so their count can be written ahead
        // of their bytes.
        for (Enumeration itemEnu = dataItems.elements(); itemEnu.hasMoreElements(); ) 
        {
            item = (CacheListener)itemEnu.nextElement();
            // ContentResponse items are skipped; their URIs travel in dataNames instead. Items
            // that are not Persistable2 are neither written nor counted.
            if (!(item instanceof ContentResponse)) {
                // Don't write content items.
                if (item instanceof Persistable2) {
                    ((Persistable2)item).writeFields(bytes);
                    count++;
                }
            }
        }

        output.writeInt(dataNames.size());
        for (Enumeration nameEnu = dataNames.elements(); nameEnu.hasMoreElements(); )
        {
            output.writeString((String)nameEnu.nextElement());
        }

        // Write out the non-content serializable items.
        output.writeInt(count);
        // With zero items no byte block is written, and readFields then reads no block either.
        if (count > 0) {
            output.writeBytes(bytes.toByteArray());
        }

        //Write out the extra information.

        output.writeInt(extraItems == null? 0 : extraItems.size());
        if (extraItems != null) {
            for (Enumeration itemEnu = extraItems.elements(); itemEnu.hasMoreElements(); ) 
            {
                Persistable2 item1 = (Persistable2)itemEnu.nextElement();
                // Extras are written straight to the output stream, not buffered; each one must be
                // Serializable.
                item1.writeFields(output);
            }
        }
    }

    /**
     * Read the ad's header information, items and extras from a
     * stream. Marks the ad as cacheable and ready.
     */
    public final void readFields(DataReader input) throws IOException
    {
        this.id = input.readString();
        this.guid = input.readString();
        this.priority = input.readFloat();
        this.lastAccess = input.readDate();

        int nameCount, itemCount;
        if ((nameCount = input.readInt()) > 0) {
            for (int i = 0; i < nameCount; i++) {
                dataNames.addElement(input.readString());
            }
        }

        // Items are read from their own byte block. The count is decided by the writer, and items
        // the factory returns as null are dropped.
        if ((itemCount = input.readInt()) > 0) {
            DataReader reader = new DataReader(input.readBytes());
            Persistable2 item;
            for (int i = 0; i < itemCount; i++) {
                item = ElementFactory.create(reader);
                if (item != null) {
                    // addItem may add a URI to dataNames that was already restored above; its
                    // contains check keeps duplicates out.
                    addItem((CacheListener)item);
                }
            }
        }

        int extraCount;
        // extraItems is replaced only when the count is positive; with zero, any previous extras
        // stay as they were.
        if ((extraCount = input.readInt()) > 0) {
            this.extraItems = new Vector();
            Persistable2 item;
            for (int i = 0; i < extraCount; i++) {
                item = ElementFactory.create(input);
                if (item != null) {
                    extraItems.addElement(item);
                }
            }
        }
        // A freshly read ad is marked cacheable and ready whatever flags were in effect before.
        cacheable = true;
	this.ready = true;
    }

    //
    // EXTERNAL MUTATORS
    //

    public final Date getLastAccess()
    {
        return lastAccess;

    }

    public final void setLastAccess(Date aDate)
    {
        lastAccess = aDate;
    }

    public final void setId(String id) 
    {
	this.id = id;
    }

    public final boolean isCacheable() 
    {
        return this.cacheable;
    }

    public final void setCacheable(boolean isCacheable) 
    {
        this.cacheable = isCacheable;
    }

    public final String getGuid() 
    {
	return this.guid;
    }

    public final void setGuid(String guid) 
    {
	this.guid = guid;
    }

    public final void setPriority(float priority) 
    {
	this.priority = priority;
    }    


    /**
     * Add an item to the collection of ad data items.
     *
     * @param item The item that this ad will hold.
     */
    public final void addItem(CacheListener item) 
    {
        dataItems.addElement(item);
        if (item instanceof ContentResponse) {
            String name = ((ContentResponse)item).getUri();
            // A URI is added only once, even when several content items share it.
            if (!dataNames.contains(name)) { 	    
                dataNames.addElement(name);
            }
        }

        if (item instanceof SessionAware) {
            // Attach this advertisement to the impression.
            AdImpression impl = (AdImpression)item;
            impl.setSession(this);
        }
    }


    /**
     * Replace the item at a particular index.
     */
    public final void replaceItemAt(CacheListener newItem, int index)
    {
        // The index must already exist, or elementAt throws ArrayIndexOutOfBoundsException.
        if (dataItems.elementAt(index) instanceof ContentResponse) {
            dataNames.removeElement(((ContentResponse)
                                     dataItems.elementAt(index)).getUri());
        }
        dataItems.setElementAt(newItem, index);
        if (newItem instanceof ContentResponse) {
            // Unlike addItem, this skips the duplicate check, so the same URI can appear twice in
            // dataNames.
            dataNames.addElement(((ContentResponse)newItem).getUri());
        }
        
        if (newItem instanceof SessionAware) {
            // Attach this advertisement to the impression.
            AdImpression impl = (AdImpression)newItem;
            impl.setSession(this);
        }
    }

    /**
     * Replace an item with another one at the same index.
     */
    public final void replaceItem(CacheListener oldItem, CacheListener newItem)
    {
        // If oldItem is not present, indexOf returns -1 and elementAt throws.
        int index = dataItems.indexOf(oldItem);
        if (dataItems.elementAt(index) instanceof ContentResponse) {
            dataNames.removeElement(((ContentResponse)
                                     dataItems.elementAt(index)).getUri());
        }
        dataItems.setElementAt(newItem, index);
        if (newItem instanceof ContentResponse) {
            dataNames.addElement(((ContentResponse)newItem).getUri());
        }
        
        if (newItem instanceof SessionAware) {
            // Attach this advertisement to the impression.
            AdImpression impl = (AdImpression)newItem;
            impl.setSession(this);
        }
    }

    /**
     * Set the ad data objects from a vector and rebuild the list of
     * data names.
     */
    public final void setDataItems(Vector resources) 
    {
        // The caller's Vector is used directly, not copied, so later changes to it affect this ad
        // without updating dataNames.
        dataItems = resources;
        dataNames.removeAllElements();
        Object item;
        for (Enumeration resEnu = dataItems.elements(); resEnu.hasMoreElements(); ) {
            item = resEnu.nextElement();
            if (item instanceof ContentResponse) {
                dataNames.addElement(((ContentResponse)item).getUri());
            }
            
            if (item instanceof SessionAware) {
                // Attach this advertisement to the impression.
                ((AdImpression)item).setSession(this);
            }
        }
    }


    /**
     * Set the extra items.
     */
    public final void setExtraItems(Vector extras)
    {
        this.extraItems = extras;
    }


    /**
     * Return true if every date range in the set of extras is
     * expired. If there are no date ranges, return false.
     */
    public final boolean allExtrasValid()
    {
        // Type 31 selects the DateRange extras; a missing extras list also counts as having no
        // ranges.
        Vector dates = getExtrasByType(31);
        if (dates.size() == 0) {
            return false;
        }

        DateRange range;
        for (Enumeration rangeEnu = dates.elements(); rangeEnu.hasMoreElements(); ) {
            range = (DateRange)rangeEnu.nextElement();
            if (!range.isExpired()) {
                return false;
            }
        }

        return true;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void setReady(boolean isReady)
    {
        ready = isReady;
    }


    /**
     * Return true if there are no date ranges in the extras or if
     * any of them is active.
     */
    public final boolean anyExtraActive()
    {
        // Having no date ranges counts as active, unlike allExtrasValid, which returns false in
        // that case.
        Vector dates = getExtrasByType(31);
        if (dates.size() == 0) {
            return true;
        }

        DateRange range;
        for (Enumeration rangeEnu = dates.elements(); rangeEnu.hasMoreElements(); ) {
            range = (DateRange)rangeEnu.nextElement();
            if (range.isActive()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Describe the advertisement and its data items.
     */
    public final String toString()
    {
	StringBuffer sb = new StringBuffer();

	sb.append("ad {id=" + this.id);
	sb.append(", guid=" 
                  + ((this.guid == null) ? "null" : this.guid));
	sb.append(", priority=" + this.priority);
	sb.append(", cacheable=" + this.cacheable);
	sb.append(", lastAccess=" + ((this.lastAccess == null) ? 
					  "null" : this.lastAccess.toString()));
	
	// Items that are none of the listed types still produce an empty data[i]{} entry.
	if (this.dataItems.size() > 0) {
	    sb.append(", addatas{");
	    for (int i = 0; i < this.dataItems.size(); i++) {
		sb.append("data[" + i + "]{");
                if (this.dataItems.elementAt(i) instanceof ImageContent) {
                    sb.append(((ImageContent)this.dataItems.elementAt(i)).toString());
                }
                if (this.dataItems.elementAt(i) instanceof TextCreative) {
                    sb.append(((TextCreative)this.dataItems.elementAt(i)).toString());
                }
                if (this.dataItems.elementAt(i) instanceof MediaItem) {
                    sb.append(((MediaItem)this.dataItems.elementAt(i)).toString());
                }
                if (this.dataItems.elementAt(i) instanceof NumberedItem) {
                    sb.append(((NumberedItem)this.dataItems.elementAt(i)).toString());
                }
                if (this.dataItems.elementAt(i) instanceof LocationRecord) {
                    sb.append(((LocationRecord)this.dataItems.elementAt(i)).toString());
                }
		sb.append("}");
	    }
	    sb.append("}");
	}

	return sb.toString();	
    }    

}
