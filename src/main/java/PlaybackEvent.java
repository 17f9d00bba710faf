/*
 * Records one click, on an ad or on an action, stamped with its creation time, and offers it two
 * ways: onResult writes it as an ad-click or action-click XML element, and writeFields and
 * readFields store it through DataWriter and DataReader. The isAd flag picks the element name, the
 * type code (23 for ads, 25 otherwise), whether a creative id is stored and whether the spot
 * appears in the XML.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PlaybackEvent implements NamedItem {

	private String eventId;
	private String creativeId;
	private String label;
	private boolean offline;
	private boolean isAd;
	private Record spot;
	private IsoDateTime timestamp;

	public PlaybackEvent(String eventId, String creativeId, String label, boolean isAd, boolean offline, Record spot) {
		timestamp = new IsoDateTime(new Date());
		this.eventId = eventId;
		this.creativeId = creativeId;
		this.label = label;
		this.isAd = isAd;
		this.offline = offline;
		this.spot = spot;
	}

	/**
	 * Sets only isAd, leaving timestamp null; readFields must fill it before onResult or
	 * writeFields, which both use it.
	 */
	public PlaybackEvent(boolean isAd) {
		this.isAd = isAd;
	}

	public final void onResult(XmlWriter writer) {
		Hashtable params = new Hashtable();
		params.put("id", eventId);
		if (offline) {
			params.put("offline", "yes");
		}
		if (this.isAd) {
			if (creativeId != null) {
				params.put("creative-id", creativeId + "");
			}
			writer.openTag("ad-click", params, false);
		} else {
			writer.openTag("action-click", params, false);
		}

		if (this.isAd && spot != null) {
			writer.openTag("spot", null, false);

			// A Spot is written by its id; any other spot is treated as an AdCollection whose
			// ResultListener items write themselves inside metadata, and other items are skipped.
			if (spot instanceof Spot) {
				writer.writeTextElement("spot-id", ((Spot) spot).getSpotId() + "");
			} else {
				writer.openTag("metadata", null, false);
				
				for (Enumeration i=((AdCollection)spot).getItems(); i.hasMoreElements(); ) {
					final Object item = i.nextElement();
					if (item instanceof ResultListener) {
						((ResultListener)item).onResult(writer);
					}
				}
				
				writer.closeTag("metadata");
			}
			writer.closeTag("spot");
		}

		writer.writeTextElement("time", timestamp.toString());

		if (this.isAd) {
			writer.closeTag("ad-click");
		} else {
			writer.closeTag("action-click");
		}
	}

	public final int getType() {
		return isAd ? 23 : 25;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * No type code is read here although writeFields writes one first; the fields follow in the
	 * order writeFields uses, with creativeId present only when isAd is true.
	 */
	public final void readFields(DataReader reader) throws IOException {
		label = reader.readString();
		offline = reader.readBoolean();

		isAd = reader.readBoolean();

		eventId = reader.readString();
		if (isAd) {
			creativeId = reader.readString();
		}

		Persistable2 element;
		// A null element leaves the current timestamp or spot unchanged.
		if ((element = ElementFactory.create(reader)) != null) {
			timestamp = (IsoDateTime) element;
		}

		if ((element = ElementFactory.create(reader)) != null) {
			spot = (Record) element;
		}
	}

	public final void writeFields(DataWriter writer) throws IOException {
		writer.writeInt(getType());
		writer.writeString(label);
		writer.writeBoolean(offline);
		writer.writeBoolean(isAd);
		writer.writeString(eventId);
		if (isAd) {
			writer.writeString(creativeId);
		}
		timestamp.writeFields(writer);
		
		// Any non-null spot that is not a Spot is cast to AdCollection; a null spot is written as
		// the unknown type code 0, which readFields reads back as no spot.
		if (spot instanceof Spot) {
			((Spot)spot).writeFields(writer);
		} else if (spot != null) {
			((AdCollection)spot).writeFields(writer);
		} else {
			writer.writeInt(0);
		}
	}

}
