import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.Test;

/** Usage reports: the events the program logs, posted to the server's eventReportUri. */
public class ReportsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.answerStart();
    }

    /** Waits for a body holding the texts, answering the server's welcome message meanwhile. */
    private static void waitFor(String... texts) throws Exception {
        for (int i = 0; i < 200 && phone.received(texts) == 0; i++) {
            if (phone.current() != null && phone.current().getClass().getName().equals("TitledScreen")) {
                phone.press(phone.current(), Command.OK);
            }
            Thread.sleep(100);
        }
        assertEquals(java.util.Arrays.asList(texts).toString(), 1, phone.received(texts));
    }

    /** The start (event 1001) reaches the eventReportUri the server named, with the client's id. */
    @Test
    public void startIsReported() throws Exception {
        waitFor("<stp:eventReport clientId=\"" + Settings.getString((short) 120) + "\">", "<stp:event code=\"1001\"");
        assertEquals("http://localhost:" + phone.server.getPort() + "/catalog", Settings.getString((short) 122));
    }

    /** A log whose server can't be reached stays queued; the accepted one is cleared. */
    @Test
    public void unsentReportStaysQueued() throws Exception {
        waitFor("<stp:event code=\"1001\"");
        LogManager logs = LogManager.getInstance();
        // the program's own report of the start is over once its log is cleared
        for (int i = 0; i < 100 && logs.getEntry(null, false).containsType((short) 1001); i++) {
            Thread.sleep(100);
        }
        StringTriple away = new StringTriple("http://localhost:1/catalog", "demo");
        away.setThird("information");
        LogManager.register("http://localhost:1/catalog", away);
        EventLog lost = logs.getEntry("http://localhost:1/catalog", false);
        lost.addEntry((short) 1231, null, null, null);
        logs.storeEntry(lost, false);
        EventLog kept = logs.getEntry(null, false);
        kept.addEntry((short) 1230, null, null, null);
        logs.storeEntry(kept, false);

        logs.run();
        waitFor("<stp:event code=\"1230\"");
        assertEquals(0, phone.received("code=\"1231\""));
        assertTrue(logs.getEntry("http://localhost:1/catalog", false).containsType((short) 1231));
        assertFalse(logs.getEntry(null, false).containsType((short) 1230));
    }

    /** A log holds the last 20 events; a group is sent as a sequence, typed error by an error code. */
    @Test
    public void logKeepsTwentyEventsAndTypesSequences() {
        EventLog log = new EventLog("uri", "demo");
        for (int code = 1; code <= 21; code++) {
            log.addEntry((short) code, null, null, null);
        }
        Vector events = log.getEntries();
        assertEquals(20, events.size());
        assertEquals("2", ((XmlElement) events.elementAt(0)).getAttribute("code"));

        log = new EventLog("uri", "demo");
        log.addEntry((short) 2100, null, null, "browse");
        log.addEntry((short) 1100, null, null, "install");
        log.addEntry((short) 3201, null, null, "install");
        events = log.getEntries();
        assertEquals(2, events.size());
        for (int i = 0; i < 2; i++) {
            XmlElement sequence = (XmlElement) events.elementAt(i);
            assertEquals("stp:sequence", sequence.getName());
            assertEquals(sequence.getChildCount() == 2 ? "error" : "information", sequence.getAttribute("type"));
        }
    }
}
