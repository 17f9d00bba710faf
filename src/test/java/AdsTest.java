import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ads: a phone with an IMEI opens the ad session when a channel with an ad slot shows; the ad
 * server stand-in's ad for the channel, with its image, comes first in the channel's list and runs
 * while it is painted. Then the ad cache's choice among stored ads by targeting and weight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.startWithImei().toRoot();
    }

    /** The selected row of the root's carousel (0) or the rows of the channel it shows (1). */
    static Vector rows(int which) throws Exception {
        Field f = ItemScreen.class.getDeclaredField(which == 0 ? "primarySource" : "secondarySource");
        f.setAccessible(true);
        ContentSource source = (ContentSource) f.get(ChannelManager.getInstance().getRoot());
        Vector rows = source.getItems() == null ? new Vector() : source.getItems();
        return which == 0 && rows.size() > 0 ? new Vector(rows.subList(source.getSelectedIndex(), source.getSelectedIndex() + 1)) : rows;
    }

    /**
     * Opens "Applications" in the root's carousel (its page has an ad slot) until its list shows
     * an ad first; returns the ad's service.
     */
    static NamedContentSource openAdChannel(Phone phone) throws Exception {
        for (int i = 0; i < 50; i++) {
            Vector rows = rows(1);
            boolean ad = rows.size() > 0 && HistoryNavigator2.forPage((TreeNode) rows.elementAt(0)) instanceof NamedContentSource;
            if (ad && rows.size() > 1) {
                return (NamedContentSource) HistoryNavigator2.forPage((TreeNode) rows.elementAt(0));
            }
            if (rows(0).size() == 0 || !((TreeNode) rows(0).elementAt(0)).getId().equals("apps")) {
                Phone.key(phone.root(), Canvas.LEFT);
            } else if (rows.size() == (ad ? 1 : 0)) {
                // its items are not there yet: open it
                Phone.key(phone.root(), Canvas.FIRE);
            } else {
                // the list was made before the ad arrived: leave and come back
                Phone.key(phone.root(), Canvas.RIGHT);
                Phone.key(phone.root(), Canvas.LEFT);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no ad in the channel's list: " + rows(1));
    }

    @Test
    public void a_adShowsFirstInTheChannel() throws Exception {
        NamedContentSource ad = openAdChannel(phone);
        // the stand-in's image creative of ad-new (120 x 30) is its picture
        Bitmap icon = ad.bindListener(null);
        assertEquals(120, icon.getWidth());
        assertEquals(30, icon.getHeight());
        // the channel's items follow it
        assertEquals("hello", ((TreeNode) rows(1).elementAt(1)).getId());
        // painted on the screen, it is the running ad (its impression has started)
        Field active = PrivateStorageCleaner.class.getDeclaredField("activeSession");
        active.setAccessible(true);
        for (int i = 0; i < 50 && active.get(null) != ad; i++) {
            Thread.sleep(100);
        }
        assertTrue(active.get(null) == ad);

        // the session's transfer quota is charged with the ad requests and the image, not with
        // the ads' XML answers (read again while a request is on its way)
        int image = new URL("http://localhost:" + phone.server.getPort() + "/ads/img/ad-new.png").openConnection().getContentLength();
        int used = 0;
        for (int i = 0; i < 20 && 102400 - used != AnalyticsClient.getInstance().getRemainingQuota(); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            used = image;
            for (String body : phone.server.received()) {
                used += body.startsWith("<request") ? body.getBytes("UTF-8").length : 0;
            }
        }
        assertEquals(102400 - used, AnalyticsClient.getInstance().getRemainingQuota());
    }

    private static Advertisement ad(String id, String[] channel, float weight, DateRange validity) {
        Advertisement ad = new Advertisement();
        ad.setId(id);
        ad.setGuid("G");
        ad.setCacheable(true);
        Vector items = new Vector();
        items.addElement(new TextCreative("text of " + id, (byte) 0, id + "-t"));
        ad.setDataItems(items);
        Vector extras = new Vector();
        extras.addElement(new WildcardNameRule(channel, weight));
        if (validity != null) {
            extras.addElement(validity);
        }
        ad.setExtraItems(extras);
        return ad;
    }

    private static String chosen(String channel, String sub) {
        ChannelNameList path = new ChannelNameList();
        path.addName(channel);
        if (sub != null) {
            path.addName(sub);
        }
        AdCollection spot = new AdCollection();
        spot.add(path);
        AdFetchRequest fetch = new AdFetchRequest();
        fetch.setAdSpot(spot);
        Vector ads = AdCache.selectAds(fetch);
        return ads.isEmpty() ? null : ((Advertisement) ads.elementAt(0)).getId();
    }

    @Test
    public void b_cacheChoosesByTargetingAndWeight() throws Exception {
        AdCache.deleteAd("ad-new", false, 0);
        DateRange past = new DateRange(new IsoDateTime("20200101T000000Z"), new IsoDateTime("20200201T000000Z"));
        AdCache.saveAd(ad("light", new String[] {"apps", "*"}, 0.2f, null));
        AdCache.saveAd(ad("heavy", new String[] {"apps", "*"}, 0.9f, null));
        AdCache.saveAd(ad("off", new String[] {"apps", "*"}, 0f, null));
        AdCache.saveAd(ad("pictures", new String[] {"images"}, 1f, null));
        AdCache.saveAd(ad("expired", new String[] {"*"}, 0.1f, past));
        Thread.sleep(300);
        // the score is the time since the ad was last shown times its weight: "heavy" wins
        // although "light" waited longer, and weight 0 keeps "off" out; "*" stands for any rest
        // of the channel path, other names must match one by one
        assertEquals("heavy", chosen("apps", "games"));
        assertEquals("pictures", chosen("images", null));
        // only "expired" fits here, and its ended validity drops it from the cache
        assertEquals(null, chosen("images", "x"));
        assertEquals(null, chosen("music", null));
        // the chosen ad counts as shown now, so the next choice falls to the one waiting longest
        assertEquals("light", chosen("apps", "games"));
        assertTrue(AdCache.loadAd("expired", false, false) == null);
    }

    @Test
    public void c_profileOutlivesTheSession() throws Exception {
        // the targeting profile is kept in a file and read back by the next session's profile
        AdProfile.getInstance().setProfileValue(13, "60.17");
        AdProfile.getInstance().setCustomValue("team", "blue");
        XmlWriter before = new XmlWriter();
        AdProfile.getInstance().onResult(before);
        AdProfile.resetInstance();
        XmlWriter after = new XmlWriter();
        AdProfile.getInstance().onResult(after);
        assertEquals(before.toString(), after.toString());
        assertTrue(after.toString().indexOf("60.17") > 0 && after.toString().indexOf("blue") > 0);
    }
}
