/*
 * Part of the catalog server replacement (see CatalogServer): the catalog that the real catalog
 * server would hold, read from catalog.xml beside this file, and the answer elements computed
 * from it (structure, entity data, tag sets, search results, purchase options, content and
 * download info). Ids: a folder, item or action has its own id; "d.ID" is its entity data,
 * "v.ID" an item's variant, "po.ID" its purchase option, "c.ID" its content info and "dl.ID.N"
 * the download of its N-th file.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.w3c.dom.Element;

final class Catalog {
    static final class Node {
        final String kind;
        final Element data;
        final String id;
        final Node parent;
        final List<Node> children = new ArrayList<Node>();

        Node(Element data, Node parent) {
            // a services root and its groups of services are folders
            this.kind = data.getTagName().equals("services") || data.getTagName().equals("group") ? "folder" : data.getTagName();
            this.data = data;
            this.id = data.getAttribute("id");
            this.parent = parent;
        }

        String attr(String name) {
            return data.getAttribute(name);
        }

        String description() {
            for (Element e : Xml.children(data)) {
                if (e.getTagName().equals("description")) {
                    return e.getTextContent().trim();
                }
            }
            return null;
        }

        boolean isItem() {
            return kind.equals("item");
        }

        boolean isFree() {
            return attr("price").length() == 0;
        }
    }

    final String namespace;
    final Element root;
    final Node top;
    final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    /** The services roots, which the master server's root channel lists after its own rows. */
    final List<Node> services = new ArrayList<Node>();
    private final Map<String, byte[]> jars = new HashMap<String, byte[]>();

    private Catalog(Element root) {
        this.root = root;
        this.namespace = root.getAttribute("namespace");
        Node first = null;
        for (Element e : Xml.children(root)) {
            if (e.getTagName().equals("folder") && first == null) {
                first = add(e, null);
            }
        }
        if (first == null) {
            throw new IllegalArgumentException("catalog.xml has no folder");
        }
        this.top = first;
        for (Element e : elements("services")) {
            services.add(add(e, null));
        }
    }

    static Catalog load() throws IOException {
        return new Catalog(Xml.parse(Xml.readDataFile("catalog.xml")));
    }

    private Node add(Element e, Node parent) {
        Node n = new Node(e, parent);
        nodes.put(n.id, n);
        for (Element c : Xml.children(e)) {
            String k = c.getTagName();
            if (k.equals("folder") || k.equals("item") || k.equals("action") || k.equals("group")) {
                n.children.add(add(c, n));
            }
        }
        return n;
    }

    /** The elements of the data file with the given name, e.g. payment or message. */
    List<Element> elements(String name) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : Xml.children(root)) {
            if (e.getTagName().equals(name)) {
                list.add(e);
            }
        }
        return list;
    }

    /** "root" stands for the catalog's first folder. */
    Node find(String id) {
        return "root".equals(id) ? top : nodes.get(id);
    }

    String uri(String id) {
        return "ncd3:///" + namespace + "/" + id;
    }

    /** The folder at n or above with a password, which guards its content; null if none. */
    Node guard(Node n) {
        for (Node up = n; up != null; up = up.parent) {
            if (up.attr("password").length() > 0) {
                return up;
            }
        }
        return null;
    }

    /** The structure path from the root folder down to n, as a list of locators. */
    String path(Node n) {
        String p = uri(n.id);
        for (Node up = n.parent; up != null; up = up.parent) {
            p = uri(up.id) + " " + p;
        }
        return p;
    }

    private static String crc(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Long.toHexString(c.getValue());
    }

    String dataChecksum(Node n) {
        StringBuilder b = new StringBuilder(n.kind);
        for (int i = 0; i < n.data.getAttributes().getLength(); i++) {
            b.append(';').append(n.data.getAttributes().item(i));
        }
        return crc(b.append(';').append(n.description()).toString());
    }

    String checksum(Node n) {
        StringBuilder b = new StringBuilder(n.id).append(dataChecksum(n));
        for (Node c : n.children) {
            b.append(';').append(checksum(c));
        }
        return crc(b.toString());
    }

    /**
     * ns is the namespace written on the structure (null: the enclosing one). Asked for as "root"
     * (the master server's root channel), the top folder answers under that id in namespace "root",
     * and its children name the catalog's namespace again; so does a services root under its own
     * id, which the root channel lists as its last rows. A group of services links each channel it
     * names, served here (base).
     */
    void structure(Xml x, Node n, int depth, String ns, String base) {
        String type = n.kind.equals("folder") ? "dp:Folder" : n.isItem() ? "dp:Item" : "dp:Action";
        List<Node> roots = "root".equals(ns) && n == top ? services : new ArrayList<Node>();
        x.start("structure", "xsi:type", type, "id", "root".equals(ns) && n == top ? "root" : n.id, "namespace", ns,
                "checksum", checksum(n), "dataId", "d." + n.id, "dataChecksum", dataChecksum(n),
                "count", n.kind.equals("folder") ? String.valueOf(n.children.size() + channels(n).size() + roots.size()) : null);
        if (depth > 0) {
            for (Node c : n.children) {
                structure(x, c, depth - 1, "root".equals(ns) ? namespace : null, base);
            }
            for (Node s : roots) {
                structure(x, s, depth - 1, "root", base);
            }
            for (Node c : channels(n)) {
                x.leaf("structure", "xsi:type", "dp:RemoteStructure", "id", c.id, "namespace", namespace, "uri", base + "/catalog");
            }
        }
        x.end();
    }

    /** The channels (folders) that a group of services names in its "channels" attribute. */
    List<Node> channels(Node group) {
        List<Node> list = new ArrayList<Node>();
        for (String id : group.attr("channels").trim().split("\\s+")) {
            if (nodes.get(id) != null) {
                list.add(nodes.get(id));
            }
        }
        return list;
    }

    void entity(Xml x, Node n, String base, String ns) {
        String type = n.kind.equals("folder") ? "dp:FolderData" : n.isItem() ? "dp:ItemData" : "dp:ActionData";
        x.start("entityData", "xsi:type", type, "id", "d." + n.id, "namespace", ns, "name", n.attr("name"),
                "checksum", dataChecksum(n));
        if (n.description() != null) {
            x.start("description").text(n.description()).end();
        }
        for (Element e : Xml.children(n.data)) {
            if (e.getTagName().equals("extension")) {
                x.leaf("extension", "type", "itemdetail", "title", e.getAttribute("title"), "value", e.getAttribute("value"));
            } else if (e.getTagName().equals("helpInfo")) {
                x.copy(e); // a folder's contact: phone number, e-mail and message
            }
        }
        if (n.attr("icon").length() > 0) {
            x.leaf("icon", "uri", base + "/catalog/files/" + n.id + "-icon.png", "mime", Content.PNG_MIME,
                    "localIcon", n.attr("icon"));
        }
        if (n.attr("skin").length() > 0) {
            x.leaf("skin", "uri", base + "/catalog/files/" + n.id + ".skin", "checksum", dataChecksum(n));
        }
        if (n.isItem()) {
            x.leaf("screenshot", "uri", base + "/catalog/files/" + n.id + "-shot.png", "mime", Content.PNG_MIME);
            if (n.attr("file").equals("image")) {
                x.leaf("preview", "uri", base + "/catalog/files/" + n.id + "-shot.png");
            }
            x.start("itemVariant", "id", "v." + n.id, "name", n.attr("name"));
            x.leaf("contentInfo", "objectUri", uri("c." + n.id), "checksum", dataChecksum(n));
            x.leaf("purchaseOption", "objectUri", uri("po." + n.id), "checksum", dataChecksum(n));
            x.end();
        } else if (n.kind.equals("action")) {
            x.start("search", "rootSelection", n.attr("selection"));
            for (String r : n.attr("roots").trim().split("\\s+")) {
                x.leaf("root", "objectUri", uri(r));
            }
            x.start("filter", "matchRule", "*").leaf("sort", "criteria", n.attr("sort")).end();
            x.end();
        }
        x.end();
    }

    /** The payment method of the data file with the given id, or null. */
    Element payment(String id) {
        for (Element pm : elements("payment")) {
            if (pm.getAttribute("id").equals(id)) {
                return pm;
            }
        }
        return null;
    }

    void purchaseOption(Xml x, Node item) {
        x.start("purchaseOption", "id", "po." + item.id, "checksum", dataChecksum(item));
        if (!item.isFree()) {
            x.leaf("price", "priceText", item.attr("price"));
        }
        for (Element pm : elements("payment")) {
            if (pm.hasAttribute("items") && !Arrays.asList(pm.getAttribute("items").split(" ")).contains(item.id)) {
                continue;
            }
            x.start("paymentMethod", "id", pm.getAttribute("id"), "type", pm.getAttribute("type"));
            x.start("name").text(pm.getAttribute("name")).end().end();
        }
        x.end();
    }

    /** The files an item delivers: name, MIME type and purpose. */
    List<String[]> files(Node item) {
        List<String[]> list = new ArrayList<String[]>();
        if (item.attr("file").equals("midlet")) {
            list.add(new String[] { item.id + ".jad", Content.JAD_MIME, "descriptor" });
        } else if (item.attr("file").equals("image")) {
            list.add(new String[] { item.id + ".png", Content.PNG_MIME, "content" });
        }
        return list;
    }

    /** A content file, icon or screenshot by its file name; null when there is none. */
    byte[] file(String fileName, String base) throws IOException {
        int dot = fileName.lastIndexOf('.');
        String stem = dot < 0 ? fileName : fileName.substring(0, dot);
        String ext = dot < 0 ? "" : fileName.substring(dot + 1);
        if (ext.equals("png") && stem.endsWith("-icon") && find(stem.substring(0, stem.length() - 5)) != null) {
            return Content.png(32, 32, color(find(stem.substring(0, stem.length() - 5))));
        }
        if (ext.equals("png") && stem.endsWith("-shot") && find(stem.substring(0, stem.length() - 5)) != null) {
            return Content.png(96, 128, color(find(stem.substring(0, stem.length() - 5))));
        }
        Node item = find(stem);
        String version = item == null ? null : item.attr("version");
        if (item == null && (item = updated(stem)) != null) {
            version = item.attr("update");
        }
        if (ext.equals("skin") && item != null && item.attr("skin").length() > 0) {
            return Content.skin(color(item));
        }
        if (item == null || !item.isItem()) {
            return null;
        }
        String file = item.attr("file");
        if (file.equals("image") && ext.equals("png")) {
            return Content.png(64, 64, color(item));
        }
        if (file.equals("midlet") && ext.equals("jar")) {
            return jar(item, version);
        }
        if (file.equals("midlet") && ext.equals("jad")) {
            String update = item.attr("update").length() > 0 && !stem.endsWith("-update")
                    ? base + "/catalog/files/" + item.id + "-update.jad" : null;
            return Content.jad(item.attr("name"), item.attr("vendor"), version,
                    base + "/catalog/files/" + stem + ".jar", jar(item, version).length, base + "/catalog/notify", update);
        }
        return null;
    }

    /**
     * The item whose newer version (its "update") a file stem ID-update names, or null: its JAD
     * names that version's JAD by Nokia-Update.
     */
    Node updated(String stem) {
        Node n = stem.endsWith("-update") ? find(stem.substring(0, stem.length() - 7)) : null;
        return n != null && n.attr("update").length() > 0 ? n : null;
    }

    private synchronized byte[] jar(Node item, String version) throws IOException {
        byte[] b = jars.get(item.id + " " + version);
        if (b == null) {
            b = Content.jar(item.attr("name"), item.attr("vendor"), version);
            jars.put(item.id + " " + version, b);
        }
        return b;
    }

    private static int color(Node n) {
        return n.attr("color").length() > 0 ? Integer.parseInt(n.attr("color"), 16) : 0x888888;
    }

    void contentInfo(Xml x, Node item, String base) throws IOException {
        List<String[]> files = files(item);
        long total = 0;
        for (String[] f : files) {
            total += file(f[0], base).length;
        }
        x.start("contentInfo", "id", "c." + item.id, "checksum", dataChecksum(item),
                "totalSize", String.valueOf(total), "installationReportUri", base + "/catalog");
        for (int i = 0; i < files.size(); i++) {
            String[] f = files.get(i);
            x.start("fileInfo", "fileName", f[0], "size", String.valueOf(file(f[0], base).length), "mime", f[1],
                    "purpose", f[2], "launchable", String.valueOf(f[1].equals(Content.JAD_MIME)));
            if (f[1].equals(Content.JAD_MIME)) {
                x.leaf("javaMidlet", "name", item.attr("name"), "vendor", item.attr("vendor"),
                        "version", item.attr("version"));
            }
            x.leaf("downloadInfo", "objectUri", uri("dl." + item.id + "." + i), "checksum", dataChecksum(item));
            x.end();
        }
        if (!files.isEmpty()) {
            x.leaf("uriInfo", "mime", files.get(0)[1]);
        }
        x.end();
    }

    void downloadInfo(Xml x, Node item, int index, String base) throws IOException {
        String[] f = files(item).get(index);
        x.start("downloadInfo", "id", "dl." + item.id + "." + index, "checksum", dataChecksum(item),
                "reDownloadable", "true");
        x.leaf("file", "uri", base + "/catalog/files/" + f[0], "mime", f[1],
                "size", String.valueOf(file(f[0], base).length));
        x.end();
    }

    /** The items under n, depth first in file order. */
    List<Node> items(Node n) {
        List<Node> list = new ArrayList<Node>();
        if (n.isItem()) {
            list.add(n);
        }
        for (Node c : n.children) {
            list.addAll(items(c));
        }
        return list;
    }

    List<Node> tagged(Node under, String tag) {
        List<Node> list = new ArrayList<Node>();
        for (Node n : items(under)) {
            if ((" " + n.attr("tags") + " ").contains(" " + tag + " ")) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * Items under the roots whose name or description holds the term (no case), of the allowed
     * kinds ("free", "purchasable"), in the order of the sort criteria (name, date or price).
     */
    List<Node> search(String term, List<Node> roots, boolean free, boolean purchasable, String sort) {
        String t = term.toLowerCase(Locale.ROOT);
        List<Node> list = new ArrayList<Node>();
        for (Node root : roots) {
            for (Node n : items(root)) {
                String text = (n.attr("name") + "\n" + n.description()).toLowerCase(Locale.ROOT);
                if (text.contains(t) && (n.isFree() ? free : purchasable) && !list.contains(n)) {
                    list.add(n);
                }
            }
        }
        final String by = sort == null ? "name" : sort;
        Collections.sort(list, new Comparator<Node>() {
            public int compare(Node a, Node b) {
                if (by.equals("date") || by.equals("2")) {
                    return b.attr("date").compareTo(a.attr("date"));
                }
                if (by.equals("price") || by.equals("3")) {
                    return Double.compare(price(a), price(b));
                }
                return a.attr("name").compareToIgnoreCase(b.attr("name"));
            }
        });
        return list;
    }

    private static double price(Node n) {
        String p = n.attr("price").replaceAll("[^0-9.]", "");
        return p.length() == 0 ? 0 : Double.parseDouble(p);
    }
}
