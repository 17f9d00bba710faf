/*
 * Adds an stp:eventReport element to an outgoing request, tags it with the client id from setting
 * 120, and fills it with the caller's XmlElements in vector order; createContext pairs the report
 * with a QueryResponseParser for the reply.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Adds an event report with the given event elements to a request.
 */
public final class EventReport extends EventBase {
    private Vector events;

    public EventReport(String afterId,
                       String afterChecksum,
                       Vector events) {
        super(afterId, afterChecksum);
        this.events = events;
    }

    public final void assembleRequest(XmlElement request) {
        // A null vector adds nothing; an empty vector still adds an empty report element.
        if (events != null) {
            XmlElement report = new XmlElement("stp:eventReport");
            report.setAttribute("clientId",
                    Settings.getString((short) 120));
            Enumeration enumeration = events.elements();
            while (enumeration.hasMoreElements()) {
                XmlElement childElm = (XmlElement) enumeration.nextElement();
                report.addChild(childElm);
            }
            request.addChild(report);
        }
    }

    public final QueryRequest createContext() {
        QueryResponseParser query;
        return query = new QueryResponseParser(this);
    }

}
