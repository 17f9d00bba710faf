import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Visualized advertising component.
 */
public final class AdImpression3 implements NamedItem {

	/**
	 * Advertisement id.
	 */
	private String adId;
	
	/**
	 * The advertising spot title.
	 */
	private String title;
	
	/**
	 * Local id of the ad-imp.
	 */
	private String id;
	
	/**
	 * The advertising spot creative ID.
	 */
	private String creativeId;
	
	/**
	 * The ad impression start time.
	 */
	private IsoDateTime start;
	
	/**
	 * The ad impression end time, used to compute the duration.
	 */
	private IsoDateTime duration;
	
	/**
	 * Offline advertising spot impression.
	 */
	private boolean offline;
	
	/**
	 * Spot which originated the impression.
	 */
	private BaseHandler spot;
	
	
	/**
	 * Constructor.
	 */
	public AdImpression3(String id, String creative, String title, Date start, Date end, boolean offline, BaseHandler spot) {
		
		this.id = id;
		this.creativeId = creative;
		// the ad title
		this.title = title;
		// the ad starting time
		this.start = new IsoDateTime(start);
		// mark the presentation end
		this.duration = new IsoDateTime(TextUtils.clampDate(start, end));
		this.offline = offline;
		// the advertising spot
		this.spot = spot;
	}
	
	
	
	/**
	 * dummy constructor
	 */
	public AdImpression3() {}
	
	
	/**
	 * Writes one ad-imp element whose duration is end minus start in milliseconds.
	 */
	public final void onResult(XmlWriter writer) {
		
		String spotTag = "spot";
		Hashtable ht = new Hashtable();
		
		ht.put("id", this.id + "");
		ht.put("creative-id", this.creativeId + "");
		if ( this.offline ) {
			ht.put("offline", "yes");
		}
		writer.openTag("ad-imp", ht, false);
		
		if ( this.spot != null ) {
			
			writer.openTag(spotTag, null, false);
			
			// Any spot that is not a Spot is cast to AdCollection, and its ResultListener items
			// are written as metadata.
			if ( this.spot instanceof Spot ) {
				writer.writeTextElement("spot-id", ((Spot)this.spot).getSpotId() + "");
			}
			else {
				
				writer.openTag("metadata", null, false);
				Enumeration e = ((AdCollection)this.spot).getItems();
				Object handler = null;
				while ( e.hasMoreElements() ) {
					handler = e.nextElement();
					if ( handler instanceof ResultListener ) {
						((ResultListener)handler).onResult(writer);
					}
				}
				writer.closeTag("metadata");
			}
			
			writer.closeTag(spotTag);
			
		}
		
		writer.writeTextElement("start-time", this.start.toString());
		// Example: start 10:00:00 and end 10:00:30 give 30000.
		writer.writeTextElement("duration",
				(this.duration.getTimeMillis() - this.start.getTimeMillis()) + "");
		
		writer.closeTag("ad-imp");	
	}


	///////////////////////////////  implements the NamedItem interface  ///////////////////////////////
	
	public final String getLabel() {
		return this.title;
	}
	
	
	public final void readFields(DataReader r) throws IOException {
		
		this.adId = r.readString();
		this.title = r.readString();
		this.offline = r.readBoolean();
		this.id = r.readString();
		this.creativeId = r.readString();
		
		Persistable2 o = ElementFactory.create(r);
		if ( o != null ) {
			this.start = (IsoDateTime)o;
		}
		
		o = ElementFactory.create(r);
		if ( o != null ) {
			this.duration = (IsoDateTime)o;
		}
		
		o = ElementFactory.create(r);
		if ( o != null ) {
			this.spot = (BaseHandler)o;
		}
		
	}


	public final int getType() {
		return 21;
	}


	/**
	 * Writes the type code 21 first. The fields that follow use the order readFields reads them,
	 * and start, duration and spot must be non-null.
	 */
	public final void writeFields(DataWriter w) throws IOException {
		
		w.writeInt(21);
		w.writeString(this.adId);
		w.writeString(this.title);
		w.writeBoolean(this.offline);
		w.writeString(this.id);
		w.writeString(this.creativeId);
		
		this.start.writeFields(w);
		this.duration.writeFields(w);
		this.spot.writeFields(w);
	}
	

}
