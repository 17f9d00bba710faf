/*
 * Ad server stand-in: a plain replacement for the ad service that AdProfile's server URL names.
 * CatalogServer serves it under /ads on the same port (the catalog's "nacServerAddress" property
 * points the client at it). It answers the client's ad requests (an ack for update-profile and
 * reports, ads for each ad-fetch) from ads.xml beside this file, and serves each ad's image
 * creative as a PNG under /ads/img/ID.png. It records nothing and bills nothing.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

final class AdServer {
    private final List<Element> ads;

    AdServer() throws IOException {
        ads = Xml.children(Xml.parse(Xml.readDataFile("ads.xml")));
    }

    /** An ad's image creative, or null when there is no such ad or it has no image. */
    byte[] image(String id) throws IOException {
        for (Element ad : ads) {
            if (ad.getAttribute("id").equals(id) && ad.getAttribute("color").length() > 0) {
                return Content.png(120, 30, Integer.parseInt(ad.getAttribute("color"), 16));
            }
        }
        return null;
    }

    /** The answer to one ad request (a "request" document). */
    String answer(Element request, String base) {
        Xml x = new Xml().start("response", "version", "1.0");
        List<Element> all = new ArrayList<Element>();
        descendants(request, all);
        for (Element e : all) {
            if ((Xml.local(e).equals("update-profile") || Xml.local(e).equals("reports")) && Xml.attr(e, "id") != null) {
                x.leaf("ack", "id", Xml.attr(e, "id"));
            }
        }
        for (Element e : all) {
            if (Xml.local(e).equals("ad-fetch")) {
                fetch(x, e, base);
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x.end();
    }

    private void fetch(Xml x, Element fetch, String base) {
        String id = Xml.attr(fetch, "id") == null ? "0" : Xml.attr(fetch, "id");
        int max = 1;
        try {
            max = Integer.parseInt(Xml.attr(fetch, "max-count"));
        } catch (Exception e) {
            // one ad by default
        }
        List<Element> parts = new ArrayList<Element>();
        descendants(fetch, parts);
        List<String> spots = new ArrayList<String>();
        boolean text = false;
        boolean image = false;
        for (Element p : parts) {
            String n = Xml.local(p);
            if (n.equals("spot-id")) {
                spots.add(p.getTextContent().trim());
            }
            text |= n.equals("text");
            image |= n.equals("image");
        }
        if (!text && !image) {
            text = true;
            image = true;
        }
        List<Element> chosen = new ArrayList<Element>();
        for (Element ad : ads) {
            boolean spotOk = ad.getAttribute("spots").trim().length() == 0;
            for (String s : spots) {
                spotOk |= (" " + ad.getAttribute("spots") + " ").contains(" " + s + " ");
            }
            boolean kindOk = (text && ad.getAttribute("text").length() > 0)
                    || (image && ad.getAttribute("color").length() > 0);
            if (spotOk && kindOk) {
                chosen.add(ad);
            }
        }
        Collections.sort(chosen, new Comparator<Element>() {
            public int compare(Element a, Element b) {
                return Float.compare(Float.parseFloat(b.getAttribute("priority")), Float.parseFloat(a.getAttribute("priority")));
            }
        });
        x.start("ad-response", "id", id.startsWith("req-") ? id : "req-" + id, "guid", UUID.randomUUID().toString());
        if (chosen.isEmpty()) {
            x.leaf("error", "code", "2001", "desc", "no matching ad");
        }
        String cacheable = "no".equals(Xml.attr(fetch, "cacheable")) ? "no" : "yes";
        for (Element ad : chosen.subList(0, Math.min(max, chosen.size()))) {
            String adId = ad.getAttribute("id");
            x.start("ad", "id", adId, "priority", ad.getAttribute("priority"), "cacheable", cacheable).start("data");
            if (text && ad.getAttribute("text").length() > 0) {
                x.start("text", "id", adId + "-text", "dir", "ltr").text(ad.getAttribute("text")).end();
            }
            if (image && ad.getAttribute("color").length() > 0) {
                x.start("image", "id", adId + "-image").text(base + "/ads/img/" + adId + ".png").end();
            }
            x.end();
            String url = ad.getAttribute("url");
            if (url.length() > 0) {
                x.start("actions").start("url-action", "id", adId + "-action", "auto", "yes");
                x.start("url").text(url.startsWith("/") ? base + url : url).end().end().end();
            }
            x.end();
        }
        x.end();
    }

    private static void descendants(Element e, List<Element> into) {
        for (Element c : Xml.children(e)) {
            into.add(c);
            descendants(c, into);
        }
    }
}
