import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a report to send to server.
 */
public final class Report implements ResultListener {
    private Vector sections = new Vector();
    private String guid;

    public final String getGuid() {
        return guid;
    }

    public final void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
      * Adds a new section to the report, ordered by type.
      *
      * @param   section the section to add.
      */
    public final void addSection(final NamedItem section) {
        final Vector sections = this.sections;

        // Assume there is no valid index.
        int index = -1;

        // Look for the correct index.
        for (int i = 0; i < sections.size(); i++) {
            final NamedItem curItem = (NamedItem)
                    sections.elementAt(i);
            if (curItem.getType() < section.getType()) {
                index = i;
            } else if (section.getType() == curItem.getType()) {
               index = i;
               break;
            }
        }

        // The index after the last smaller type, or after the first equal type; 0 when none is
        // found.
        index++;

        // Valid index?
        if (index == sections.size()) {
            sections.addElement(section);
        } else {
            sections.insertElementAt(section, index);
        }
    }
    /**
      * Returns the sections in the report.
      *
      * @return  the sections in the report.
      */
    public final Enumeration getSections() {
        return sections.elements();
    }

    /*
     * @see ResultListener#onResult(XmlWriter)
     */
    public final void onResult(final XmlWriter writer) {
        // An empty report writes nothing.
        if (sections.size() > 0) {
            if (guid != null) {
                writer.writeAttributeElement("report", "guid", guid);
            } else {
                writer.openTag("report", null, false);
            }

            Object curObject;
            final Enumeration secs = sections.elements();
            while (secs.hasMoreElements()) {
                curObject = secs.nextElement();
                // Sections that are not ResultListeners are skipped.
                if (curObject instanceof ResultListener) {
                    ((ResultListener) curObject).onResult(writer);
                }
            }

            writer.closeTag("report");
        }
    }
}
