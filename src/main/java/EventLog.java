/*
 * Keeps a capped log of event records, held either in one unkeyed Vector or in per-group Vectors
 * stored in a Hashtable under their group key. addEntry builds a record, evicts one older record
 * once 20 are stored, then files the new one. containsType and getEntries walk the unkeyed records
 * first and then every group, and getEntries turns them into XmlElement objects. readFrom and
 * writeTo persist name, title, the group table and the unkeyed list in that same fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventLog implements Persistable {
	private String name = null;
	private String title = null;

	/**
	 * Maps each group key to a Vector of StpEventRecord in insertion order; eviction drops a group
	 * once its Vector becomes empty.
	 */
	private Hashtable entriesByKey = new Hashtable();
	private Vector unkeyedEntries = new Vector();

	public EventLog() {
	}

	/**
	 * The public no-argument constructor leaves name and title null until readFrom sets them.
	 */
	protected EventLog(final String logName, final String logTitle) {
		name = logName;
		title = logTitle;
	}

	/**
	 * A null key gives the record a null message key; otherwise the key is formatted through
	 * UrlUtil.
	 */
	public final StpEventRecord addEntry(final short code, final ItemKey key, final Date timestamp, final Object groupKey) {
		String messageKey = null;

		if (key != null) {
			messageKey = UrlUtil.formatUrl(key);
		}

		final StpEventRecord newEvent = new StpEventRecord(code, messageKey, timestamp);

		// Enforce the 20 message limit.
		int totalMessages = 0;
	        // The total counts unkeyed records plus the size of every group Vector.
	        totalMessages += unkeyedEntries.size();
	        final Enumeration groupEnum = entriesByKey.elements();
	        while (groupEnum.hasMoreElements()) {
	        	totalMessages += ((Vector)groupEnum.nextElement()).size();
		}

		// With 20 or more stored, one record is removed before the add, so a full log stays at 20:
		// 20 stored, one removed gives 19, and the add gives 20 again.
		if (totalMessages >= 20) {
			// Remove first message.
			if (unkeyedEntries.isEmpty()) {
				// Only when no unkeyed records remain does a group lose a record, and that is the
				// first non-empty group in Hashtable enumeration order, which is not the order
				// groups were added.
				final Enumeration keyEnum = entriesByKey.keys();
				Object currentKey = null;
				Vector curGroupList = null;
				for (;;) {
					if (!keyEnum.hasMoreElements()) {
						break;
					}
					currentKey = keyEnum.nextElement();
					curGroupList = (Vector)entriesByKey.get(currentKey);
	        		if ((curGroupList != null) && !curGroupList.isEmpty()) {
	        			curGroupList.removeElementAt(0);
	        			if (curGroupList.isEmpty()) {
	        				// Dropping the emptied group keeps it from later showing up in
	        				// getEntries as an empty sequence.
	        				entriesByKey.remove(currentKey);
	        			}
	        			break;
	        		}
				}
			} else {
				unkeyedEntries.removeElementAt(0);
			}
		}

		if (groupKey == null) {
			unkeyedEntries.addElement(newEvent);
		} else {
			Vector groupEvents = (Vector)entriesByKey.get(groupKey);
			if (groupEvents == null) {
				groupEvents = new Vector();
			}
			groupEvents.addElement(newEvent);
			// The put is needed for a newly created Vector; for an existing group it stores the
			// same reference again.
			entriesByKey.put(groupKey, groupEvents);
		}

		return newEvent;
	}

	/**
	 * Returns true at the first record whose code equals type, searching unkeyed records before
	 * the groups.
	 */
	public final boolean containsType(final short type) {
		Enumeration msgEnum = unkeyedEntries.elements();
		Vector currentGroup = null;
	    StpEventRecord message = null;
		while (msgEnum.hasMoreElements()) {
			message = (StpEventRecord)msgEnum.nextElement();
			if (message.code == type) {
				return true;
			}
		}

		// Extract the messages
		Enumeration groupEnum = entriesByKey.keys();
		Object key = null;

		while (groupEnum.hasMoreElements()) {
			// Get the next group.
			key = groupEnum.nextElement();
			currentGroup = (Vector)entriesByKey.get(key);
			if (currentGroup == null) {
				continue;
			}

			// Loop through each item in the group.
			msgEnum = currentGroup.elements();
			message = null;
			while (msgEnum.hasMoreElements()) {
				message = (StpEventRecord)msgEnum.nextElement();
				if (message.code == type) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Unkeyed records become top-level elements; each group becomes one stp:sequence element
	 * holding its records, with the groups ordered by Hashtable enumeration.
	 */
	public final java.util.Vector getEntries() {
		final java.util.Vector list = new java.util.Vector();
		java.util.Enumeration msgEnum = unkeyedEntries.elements();
        StpEventRecord element = null;

		while (msgEnum.hasMoreElements()) {
			element = (StpEventRecord)msgEnum.nextElement();
			list.addElement(element.toElement());
		}

		// Extract the messages
		java.util.Enumeration groupEnum = entriesByKey.keys();
		Object key = null;
		Vector curGroup = null;

		while (groupEnum.hasMoreElements()) {
			key = groupEnum.nextElement();
			curGroup = (Vector)entriesByKey.get(key);
			final XmlElement seqElt = new XmlElement("stp:sequence");
			seqElt.setAttribute("type", "information");

			// Loop through each item in the group.
			msgEnum = curGroup.elements();
			element = null;
			XmlElement eventElt;
			while (msgEnum.hasMoreElements()) {
				element = (StpEventRecord)msgEnum.nextElement();
				// A single record that passes LogManager.isValidCode marks the whole sequence as
				// "error"; a group with no such record stays "information".
				if (LogManager.isValidCode(element.code)) {
					seqElt.setAttribute("type", "error");
				}
				eventElt = element.toElement();
				seqElt.addChild(eventElt);
			}

			list.addElement(seqElt);
		}

		return list;
	}

	public final String getName() {
		return name;
	}
	public final String getTitle() {
		return title;
	}

	public final short getTypeCode() {
		return 24577;
	}

	/**
	 * Must read the fields in exactly the order writeTo writes them; each value is cast, so a
	 * stream holding other types throws ClassCastException.
	 */
	public final void readFrom(final java.io.InputStream in) throws java.io.IOException {
		final DataInputStream dataIn = new DataInputStream(in);
		name = (String)ObjectCodec.readObject(dataIn);
		title = (String)ObjectCodec.readObject(dataIn);
		entriesByKey = (Hashtable)ObjectCodec.readObject(dataIn);
		unkeyedEntries = (Vector)ObjectCodec.readObject(dataIn);
	}

	public final void writeTo(final java.io.OutputStream out) throws java.io.IOException {
		final DataOutputStream dataOut = new DataOutputStream(out);
		ObjectCodec.writeObject(name, dataOut);
		ObjectCodec.writeObject(title, dataOut);
		ObjectCodec.writeObject(entriesByKey, dataOut);
		ObjectCodec.writeObject(unkeyedEntries, dataOut);
	}
}
