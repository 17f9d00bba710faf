/*
 * Holds a publisher id, an optional publication and a table of custom key-value strings, and
 * writes them either as a custom XML element or through DataWriter with type code 27, which
 * readFields reads back in the same order apart from the type code.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PublisherInfo implements NamedItem {

	private String id;
	private String publication;

	private Hashtable customValues = new Hashtable();

	public final void setId(String id) {
		this.id = id;
	}

	public final void setPublication(String publication) {
		this.publication = publication;
	}
	
	public final void onResult(XmlWriter writer) {
		Hashtable params = new Hashtable();
		writer.openTag("custom", null, false);
		if (publication != null) {
			params.put("publication", publication);
		}
		// id is put unconditionally and a Hashtable rejects null values, so id must be set before
		// onResult.
		params.put("id", id);
		writer.openTag("publisher", params, true);

		// Pairs come out in the Hashtable's enumeration order, which need not match insertion
		// order.
		for (final Enumeration i = customValues.keys(); i.hasMoreElements(); ) {
			writer.openTag("key-value", null, false);
			final String key = (String)i.nextElement();
			writer.writeTextElement("key",key);
			writer.writeTextElement("value",(String)customValues.get(key));
			writer.closeTag("key-value");
		}
		writer.closeTag("custom");
	}

	public final void readFields(DataReader reader) throws IOException {
		id = reader.readString();
		publication = reader.readString();

		int size = reader.readInt();
		
		// The table is replaced, not merged, so earlier custom values are discarded.
		customValues = new Hashtable();
		for (int i=0; i<size; i++) {
			String name = reader.readString();
			String value = reader.readString();
			customValues.put(name,value);
		}
	}

	public final void writeFields(DataWriter writer) throws IOException {
		writer.writeInt(27);
		writer.writeString(id);
		writer.writeString(publication);
		writer.writeInt(customValues.size());
		for (final Enumeration i = customValues.keys(); i.hasMoreElements(); ) {
			final String key = (String)i.nextElement();
			writer.writeString(key);
			writer.writeString((String)customValues.get(key));
		}
	}

	public final String getLabel() {
		return null;
	}

	public final int getType() {
		return 27;
	}
}
