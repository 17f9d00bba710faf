import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;

/**
 * The rules the ads rest on, at class level: an ad server answer read by ResponseParser into ads
 * with their targeting (wildcard channel rules, spot and publisher weights, global groups), and
 * the records that the ad cache and the report store keep, read back through DataWriter/DataReader.
 */
public class AdRulesTest {
    private static final String ANSWER = "<response version=\"1.0\">"
            + "<global-data><targetings><targeting id=\"g1\"><publishers><publisher weight=\"0.4\">"
            + "<publisher-id>pub</publisher-id><publication><publication-id>news</publication-id></publication>"
            + "</publisher></publishers></targeting></targetings></global-data>"
            + "<ad-response id=\"req-7\" guid=\"G-1\">"
            + "<ad id=\"a1\" priority=\"0.5\" cacheable=\"yes\"><data><text id=\"t1\">Hello</text></data>"
            + "<actions><url-action id=\"u1\" auto=\"yes\"><text>Go</text><url>http://x/y</url></url-action></actions>"
            + "<targeting-refs ids=\"g1 unknown\" />"
            + "<targetings><targeting><spots><spot-id weight=\"0.3\">7</spot-id></spots>"
            + "<channels><channel weight=\"2\"><name>apps</name><name>*</name></channel>"
            + "<channel weight=\"0.25\"><name>Images</name></channel></channels></targeting></targetings></ad>"
            + "<ad id=\"a2\" priority=\"1\" cacheable=\"yes\"><actions><url-action id=\"u2\"><url>http://x/z</url></url-action></actions></ad>"
            + "</ad-response>"
            + "<ad-response id=\"req-8\" guid=\"G-2\"><error code=\"2001\" /></ad-response>"
            + "<ad-response id=\"req-9\"><ad id=\"a3\" priority=\"1\" cacheable=\"yes\"><data><text id=\"t3\">No guid</text></data></ad></ad-response>"
            + "</response>";

    /** What the parser hands on: ads with their fetch id, errors. */
    private static final class Collected implements ResultCallback {
        final Vector ads = new Vector();
        final Vector events = new Vector();

        public void onItemChanged(Advertisement item, int status) {
            ads.addElement(item);
            events.addElement("ad " + item.getId() + " for " + status);
        }

        public void onEvent(int cookie, String cause, String payload) {
            events.addElement("error " + cause + " for " + cookie);
        }

        public void onDataReceived(ScreenContext cookie, byte[] response) {
        }

        public void onError(ScreenContext cookie, Throwable cause) {
        }

        public boolean isDone() {
            return true;
        }

        public void onStatus(int state) {
        }

        public void onListUpdated(int id, Vector items) {
        }
    }

    private static Advertisement parse() throws Exception {
        Collected c = new Collected();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(ANSWER.getBytes("UTF-8")),
                new ResponseParser(c));
        // a2 has no text or image creative and a3's answer has no guid: neither is an ad
        assertEquals("[ad a1 for 7, error 2001 for 8]", c.events.toString());
        return (Advertisement) c.ads.elementAt(0);
    }

    private static ChannelNameList path(String a, String b) {
        ChannelNameList l = new ChannelNameList();
        l.addName(a);
        if (b != null) {
            l.addName(b);
        }
        return l;
    }

    @Test
    public void targetingOfAnAnswer() throws Exception {
        Advertisement ad = parse();
        Vector channels = ad.getExtrasByType(33);
        assertEquals(2, channels.size());
        WildcardNameRule apps = (WildcardNameRule) channels.elementAt(0);
        WildcardNameRule images = (WildcardNameRule) channels.elementAt(1);
        // "*" stands for the rest of the path; other names match one by one, ignoring case
        assertTrue(apps.matches(path("apps", "games")));
        assertFalse(apps.matches(path("apps", null)));
        assertFalse(apps.matches(path("images", "games")));
        assertTrue(images.matches(path("images", null)));
        assertFalse(images.matches(path("images", "x")));
        // weights are clamped to 1
        assertEquals(1.0f, apps.getVolume(), 0f);
        assertEquals(0.25f, images.getVolume(), 0f);
        WeightedIdList spots = (WeightedIdList) ad.getExtrasByType(32).elementAt(0);
        assertTrue(spots.containsId("7"));
        assertFalse(spots.containsId("8"));
        assertEquals(0.3f, spots.getVolume(), 1e-6f);
        // the global group g1 is joined by reference, the unknown id adds nothing
        PublicationRecord pub = (PublicationRecord) ad.getExtrasByType(34).elementAt(0);
        Publisher news = new Publisher();
        news.setId("pub");
        news.setPublication("news");
        Publisher sports = new Publisher();
        sports.setId("pub");
        sports.setPublication("sports");
        assertTrue(pub.matches(news));
        assertFalse(pub.matches(sports));
        assertEquals(0.4f, pub.getVolume(), 1e-6f);
    }

    /** Ad text and a link that the parser hands on in pieces, around an entity, stay whole. */
    @Test
    public void textAndLinkWithAnAmpersandStayWhole() throws Exception {
        Collected c = new Collected();
        String answer = "<response version=\"1.0\"><ad-response id=\"req-1\" guid=\"G\">"
                + "<ad id=\"a\" priority=\"1\" cacheable=\"yes\"><data><text id=\"t\">Tips &amp; tricks</text></data>"
                + "<actions><url-action id=\"u\"><text>Go</text><url>http://x/y?a=1&amp;b=2</url></url-action></actions>"
                + "</ad></ad-response></response>";
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(answer.getBytes("UTF-8")),
                new ResponseParser(c));
        Advertisement ad = (Advertisement) c.ads.elementAt(0);
        assertEquals("Tips & tricks", ((TextCreative) ad.getItemsByType(12).elementAt(0)).getLabel());
        assertEquals("http://x/y?a=1&b=2", ((MediaItem) ad.getParts().elementAt(1)).mediaUrl);
    }

    @Test
    public void adsAndReportsReadBackAsWritten() throws Exception {
        Advertisement ad = parse();
        DataWriter w = new DataWriter();
        ad.writeFields(w);
        Advertisement back = (Advertisement) ElementFactory.create(new DataReader(w.toByteArray()));
        assertEquals("a1", back.getId());
        assertEquals("G-1", back.getGuid());
        assertEquals("Hello", ((TextCreative) back.getItemsByType(12).elementAt(0)).getLabel());
        assertTrue(back.hasValidAction());
        assertEquals("http://x/y", ((MediaItem) back.getParts().elementAt(1)).mediaUrl);
        assertTrue(((WildcardNameRule) back.getExtrasByType(33).elementAt(0)).matches(path("APPS", "x")));
        assertEquals(0.3f, ((GainControl) back.getExtrasByType(32).elementAt(0)).getVolume(), 1e-6f);

        // reports stored offline give the same XML when read back
        AdCollection spot = new AdCollection();
        spot.add(path("apps", null));
        Publisher publisher = new Publisher();
        publisher.setId("P");
        publisher.setPublication("Q");
        AdCollection session = new AdCollection();
        session.add(publisher);
        NamedItem[] reports = {
            new SessionRecord(new Date(1000000000000L), new Date(1000000005000L), session),
            new AdImpression3("a1", "c1", "G-1", new Date(1000000000000L), new Date(1000000002500L), true, spot),
            new PlaybackEvent("a1", "c1", "G-1", true, false, spot),
            new AdDeletedMessage("a1", "G-1", 2),
        };
        for (int i = 0; i < reports.length; i++) {
            DataWriter out = new DataWriter();
            reports[i].writeFields(out);
            NamedItem read = (NamedItem) ElementFactory.create(new DataReader(out.toByteArray()));
            assertNotNull(read);
            assertEquals(xml(reports[i]), xml(read));
        }
        assertTrue(xml(reports[0]).indexOf("<duration>5000</duration>") > 0);
        assertTrue(xml(reports[1]).indexOf("<channel name=\"apps\"") > 0);
    }

    private static String xml(NamedItem report) {
        XmlWriter w = new XmlWriter();
        report.onResult(w);
        return w.toString();
    }
}
