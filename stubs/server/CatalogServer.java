/*
 * Catalog server replacement: a small working stand-in for the catalog ("master") server that the
 * client's setting 102 names, which can't be had here. It listens on 127.0.0.1 and answers the
 * client's XML requests, POSTed to /catalog, from the catalog in catalog.xml (see Catalog):
 * configuration, session, discovery (structure, entity data, tag sets, search results, expired
 * folders, missing ids), purchase options, purchases and delivery of content info and downloads.
 * Answers to primary discovery requests (those that ask for no compression) are signed with the
 * stand-in's own key (signing-key.txt; the client ships the public half as
 * resource/publicKeyForXml.dat). A purchase takes two steps: the first request is answered with
 * the purchase details and a transaction id, the second (naming that id) is processed. Billing
 * is a stand-in too: a priced item stays unpaid (HTTP 402 with the catalogs-client-error-number
 * header) unless a test calls markPaid.
 * Also served: /catalog/files/NAME (generated content, icons, screenshots), /catalog/notify
 * (install notifications and reports, accepted and recorded) and the ad server stand-in under /ads (AdServer).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CatalogServer {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final HttpServer http;
    private final ExecutorService threads;
    private final Catalog catalog;
    private final AdServer ads;
    private final PrivateKey key;
    private final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    /** The requests that brought reports or form answers, and those to the ad service, as text. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> greeted = Collections.synchronizedSet(new HashSet<String>());
    /** Sessions that carried a guarded folder's user and password, each with the folder's id. */
    private final Set<String> authorized = Collections.synchronizedSet(new HashSet<String>());
    /** Transaction ids given in first purchase answers, with the item each one buys. */
    private final Map<String, String> transactions = new ConcurrentHashMap<String, String>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile boolean verbose;

    private CatalogServer(int port) throws IOException {
        catalog = Catalog.load();
        ads = new AdServer();
        key = loadKey();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "catalog-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(threads);
        http.createContext("/catalog", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex, true);
            }
        });
        http.createContext("/ads", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex, false);
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static CatalogServer start(int port) throws IOException {
        return new CatalogServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** The catalog requests that held event reports or form answers, install notifications (path and status) and the ad requests, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** Test-only billing: marks the purchase of an item paid, so it is processed and delivered. */
    public void markPaid(String itemId) {
        paid.add(itemId);
    }

    public static void main(String[] args) throws IOException {
        CatalogServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.verbose = true;
        System.out.println("catalog server stand-in: http://localhost:" + s.getPort() + "/catalog"
                + "  ad server stand-in: http://localhost:" + s.getPort() + "/ads");
    }

    private static PrivateKey loadKey() throws IOException {
        StringBuilder b64 = new StringBuilder();
        for (String line : new String(Xml.readDataFile("signing-key.txt"), StandardCharsets.US_ASCII).split("\n")) {
            if (!line.startsWith("#")) {
                b64.append(line.trim());
            }
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64.toString())));
        } catch (Exception e) {
            throw new IOException("bad signing-key.txt: " + e);
        }
    }

    private void serve(HttpExchange ex, boolean catalogSide) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
            }
            if (TRACE) {
                System.out.println(">>> " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet() + "\n" + new String(body, StandardCharsets.UTF_8));
            }
            if (!catalogSide) {
                if (path.startsWith("/ads/img/") && path.endsWith(".png")) {
                    byte[] png = ads.image(path.substring(9, path.length() - 4));
                    reply(ex, png == null ? 404 : 200, Content.PNG_MIME, png);
                } else if (body.length > 0) {
                    received.add(new String(body, StandardCharsets.UTF_8));
                    String xml = ads.answer(Xml.parse(body), base);
                    reply(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 400, "text/plain", null);
                }
            } else if (path.startsWith("/catalog/files/")) {
                file(ex, path.substring(15), base);
            } else if (path.startsWith("/catalog/notify")) {
                received.add(path + " " + new String(body, StandardCharsets.UTF_8));
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/catalog") || path.equals("/catalog/")) {
                ncd(ex, body, base);
            } else {
                reply(ex, 404, "text/plain", null);
            }
        } catch (IOException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", null);
        }
    }

    private void file(HttpExchange ex, String name, String base) throws IOException {
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        Catalog.Node item = catalog.find(stem);
        if (item == null) {
            item = catalog.updated(stem);
        }
        if (item != null && item.isItem() && !item.isFree() && !paid.contains(item.id)) {
            reply(ex, 402, "text/plain", null);
            return;
        }
        byte[] data = catalog.file(name, base);
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        String mime = ext.equals("jad") ? Content.JAD_MIME : ext.equals("jar") ? Content.JAR_MIME : Content.PNG_MIME;
        reply(ex, data == null ? 404 : 200, mime, data);
    }

    private void ncd(HttpExchange ex, byte[] body, String base) throws IOException {
        boolean primary = ex.getRequestHeaders().getFirst("Accept-Encoding") == null;
        String session = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                if (c.trim().startsWith("JSESSIONID=")) {
                    session = c.trim().substring(11);
                }
            }
        }
        boolean fresh = session == null || !sessions.contains(session);
        if (fresh) {
            session = "S" + counter.incrementAndGet();
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        Answer a = new Answer(base);
        if (body.length > 0) {
            a.walk(Xml.parse(body), false);
        } else {
            a.structures.put(catalog.top, 1);
            a.browse = true;
        }
        // A guarded folder's content: 401 (Basic) until a request of the session carries its user and password
        Catalog.Node guard = a.guard();
        if (guard != null && !authorized.contains(session + " " + guard.id)) {
            String basic = "Basic " + Base64.getEncoder().encodeToString(
                    (guard.attr("user") + ":" + guard.attr("password")).getBytes(StandardCharsets.UTF_8));
            if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + guard.attr("name") + "\"");
                reply(ex, 401, "text/plain", null);
                return;
            }
            authorized.add(session + " " + guard.id);
        }
        // The welcome message goes to each client once (its namespaces have sessions of their own)
        String client = ex.getRequestHeaders().getFirst("ncdClientId");
        String xml = a.write(session, fresh && primary, fresh && primary && greeted.add(client != null ? client : session));
        if (a.reported) {
            received.add(new String(body, StandardCharsets.UTF_8));
        }
        String decl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // The client checks the signature of primary browsing answers only (ContainerNode)
        String doc = primary && a.browse ? sign(decl, "\n" + xml + "\n") : decl + "\n" + xml;
        reply(ex, a.status, "text/xml; charset=UTF-8", doc.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Appends the signature that SignedXmlVerifier checks: the "digest" of #ncdResponse is the
     * SHA1withRSA signature of the bytes between the declaration and the Signature element, and
     * SignatureValue signs the SignedInfo element.
     */
    private String sign(String decl, String body) {
        String info = "<SignedInfo><Reference URI=\"#ncdResponse\"><DigestValue>" + rsa(body)
                + "</DigestValue></Reference></SignedInfo>";
        return decl + body + "<Signature>" + info + "<SignatureValue>" + rsa(info) + "</SignatureValue></Signature>";
    }

    private String rsa(String text) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(text.getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What one catalog request asks for, collected from its elements, and the answer to it. */
    private final class Answer {
        final String base;
        final Map<Catalog.Node, Integer> structures = new LinkedHashMap<Catalog.Node, Integer>();
        /** The top folder was asked for as the master server's root channel (namespace "root"). */
        boolean asRoot;
        final Set<Catalog.Node> entities = new LinkedHashSet<Catalog.Node>();
        final Set<Catalog.Node> options = new LinkedHashSet<Catalog.Node>();
        final Set<Catalog.Node> infos = new LinkedHashSet<Catalog.Node>();
        final Map<Catalog.Node, Set<Integer>> downloads = new LinkedHashMap<Catalog.Node, Set<Integer>>();
        final Set<String> missing = new LinkedHashSet<String>();
        final Map<String, Boolean> expired = new LinkedHashMap<String, Boolean>();
        final List<Element> searches = new ArrayList<Element>();
        final List<Element> tags = new ArrayList<Element>();
        final Set<Catalog.Node> bought = new LinkedHashSet<Catalog.Node>();
        boolean config;
        boolean session;
        /** The request brought a report or a form answer. */
        boolean reported;
        boolean buy;
        /** The request browses (discovery, search, tags): its primary answer is signed. */
        boolean browse;
        /** The transaction id a confirming purchase request names. */
        String transaction;
        /** A purchase asking for its details (the full form) is never processed. */
        boolean details;
        /** The payment method a purchase request names. */
        String method;
        int status = 200;

        Answer(String base) {
            this.base = base;
        }

        /**
         * Sorts the request's elements: searches and tag-set requests by name or attributes, a
         * purchase (other than a purchaseRequest, which asks for options and content info) by
         * name; reports and form answers are accepted; every other element's references are
         * resolved by the kind of id they name.
         */
        void walk(Element e, boolean lookup) {
            for (Element c : Xml.children(e)) {
                String n = Xml.local(c);
                if (n.contains("search") || Xml.attr(c, "matchRule", "pattern", "query") != null) {
                    searches.add(c);
                    browse = true;
                } else if (n.contains("tag") || tagNames().contains(n) || tagNames().contains(tagName(c))) {
                    tags.add(c);
                    browse = true;
                } else if (n.contains("event") || n.contains("sequence") || n.contains("response") || n.contains("report")) {
                    reported = true; // reports and form answers are accepted
                    continue;
                } else if (!lookup && n.contains("purchase") && !n.equals("purchaserequest") && !n.contains("option")) {
                    buy = true;
                    transaction = first(transaction, Xml.attr(c, "transactionId"));
                    details |= "true".equals(Xml.attr(c, "details"));
                    List<Element> all = new ArrayList<Element>();
                    all.add(c);
                    descendants(c, all);
                    for (Element d : all) {
                        if (Xml.local(d).equals("paymentmethod")) {
                            method = Xml.attr(d, "id");
                        }
                        for (String ref : refs(d)) {
                            Catalog.Node item = item(ref);
                            if (item != null) {
                                bought.add(item);
                            }
                        }
                    }
                } else {
                    session |= n.contains("session");
                    config |= n.contains("config");
                    browse |= n.equals("discoveryrequest") || n.equals("restrequest");
                    if (!n.endsWith("request")) {
                        for (String ref : refs(c)) {
                            resolve(ref, c, n);
                        }
                    }
                    walk(c, lookup || n.equals("purchaserequest"));
                }
            }
        }

        void resolve(String ref, Element e, String name) {
            String id = key(ref);
            Catalog.Node node;
            if (id.length() == 0) {
                return;
            }
            asRoot |= id.equals("root") || "root".equals(Xml.attr(e, "namespace"));
            if (id.startsWith("d.") && (node = catalog.find(id.substring(2))) != null) {
                entities.add(node);
            } else if ((id.startsWith("po.") || id.startsWith("v.")) && (node = item(id)) != null) {
                options.add(node);
            } else if (id.startsWith("c.") && (node = item(id)) != null) {
                infos.add(node);
            } else if (id.startsWith("dl.") && (node = item(id)) != null) {
                if (!node.isFree() && !paid.contains(node.id)) {
                    status = 402;
                } else {
                    if (!downloads.containsKey(node)) {
                        downloads.put(node, new LinkedHashSet<Integer>());
                    }
                    downloads.get(node).add(fileIndex(id));
                }
            } else if ((node = catalog.find(id)) != null) {
                String sum = Xml.attr(e, "checksum");
                if (sum != null && !sum.equals(catalog.checksum(node)) && !sum.equals(catalog.dataChecksum(node))
                        && node.kind.equals("folder")) {
                    expired.put(node.id, Boolean.FALSE);
                }
                if (name.contains("data") || name.contains("entit")) {
                    entities.add(node);
                } else {
                    Integer had = structures.get(node);
                    int depth = number(Xml.attr(e, "depth", "levels", "level", "maxDepth"), 1);
                    structures.put(node, had == null ? depth : Math.max(had, depth));
                    // a services root (a top-level node besides the catalog's) brings its groups' data along
                    if (node.parent == null && node != catalog.top) {
                        entities.addAll(node.children);
                    }
                }
            } else if (Xml.attr(e, "checksum") != null && !id.contains(".")) {
                expired.put(id, Boolean.TRUE);
            } else {
                missing.add(catalog.uri(id));
            }
        }

        /** The guarded folder (Catalog.guard) whose content the request names, or null. */
        Catalog.Node guard() {
            List<Catalog.Node> inside = new ArrayList<Catalog.Node>();
            for (Map.Entry<Catalog.Node, Integer> s : structures.entrySet()) {
                inside.add(s.getValue() > 0 ? s.getKey() : s.getKey().parent);
            }
            List<Catalog.Node> named = new ArrayList<Catalog.Node>(entities);
            named.addAll(options);
            named.addAll(infos);
            named.addAll(downloads.keySet());
            named.addAll(bought);
            for (Catalog.Node n : named) {
                inside.add(n.parent);
            }
            for (Catalog.Node n : inside) {
                Catalog.Node guard = catalog.guard(n);
                if (guard != null) {
                    return guard;
                }
            }
            return null;
        }

        /** The item that a derived id (d., v., po., c., dl.) or a plain id names, if any. */
        Catalog.Node item(String ref) {
            String id = key(ref);
            if (id.startsWith("dl.") && id.lastIndexOf('.') > 3) {
                id = id.substring(3, id.lastIndexOf('.'));
            } else if (id.indexOf('.') > 0 && id.indexOf('.') <= 2) {
                id = id.substring(id.indexOf('.') + 1);
            }
            Catalog.Node n = catalog.find(id);
            return n != null && n.isItem() ? n : null;
        }

        String write(String sessionId, boolean first, boolean greet) throws IOException {
            Xml x = new Xml().start("ncdResponse", "xmlns:xsi", XSI, "version", "3.0", "namespace", catalog.namespace,
                    "capabilities", "actionItems eventReports");
            if (config || first) {
                x.start("configurationResponse", "expirationDelta", "1440");
                x.leaf("statistics", "eventReportUri", base + "/catalog", "acceptTypes", "information error");
                x.end();
                property(x, "nacServerAddress", base + "/ads");
                property(x, "advertsAllowed", catalog.root.getAttribute("adverts"));
                for (Element m : greet ? catalog.elements("message") : Collections.<Element>emptyList()) {
                    x.copy(m);
                }
            }
            // A folder's form (query) is asked when the folder is opened
            for (Catalog.Node n : structures.keySet()) {
                for (Element q : Xml.children(n.data)) {
                    if (q.getTagName().equals("query")) {
                        x.copy(q);
                    }
                }
            }
            if (session) {
                x.leaf("ncdSessionResponse", "sessionId", sessionId, "expirationDelta", "60");
            }
            Xml d = new Xml();
            if (!expired.isEmpty()) {
                d.start("expiredCache");
                for (Map.Entry<String, Boolean> f : expired.entrySet()) {
                    d.leaf("folder", "id", f.getKey(), "removed", f.getValue().toString());
                }
                d.end();
            }
            Xml results = new Xml();
            for (Element s : searches) {
                search(results, s);
            }
            for (Map.Entry<Catalog.Node, Integer> s : structures.entrySet()) {
                catalog.structure(d, s.getKey(), s.getValue(), asRoot && s.getKey().parent == null ? "root" : null, base);
            }
            for (Catalog.Node n : entities) {
                catalog.entity(d, n, base, asRoot && n.parent == null ? "root" : null);
            }
            tagSets(d);
            d.append(results);
            if (!missing.isEmpty()) {
                d.leaf("errorDetails", "missing", join(missing));
            }
            if (d.toString().length() > 0) {
                x.start("discoveryResponse");
                x.append(d);
                x.end();
            }
            boolean deliver = false;
            // A purchase naming no transaction id given here for its item is the first step: it is
            // answered with the purchase details and the options; the confirming one is processed
            boolean confirmed = !details && transaction != null && bought.contains(catalog.find(transactions.get(transaction)));
            if (buy && !confirmed) {
                options.addAll(bought);
            }
            if (!options.isEmpty() || buy) {
                x.start("purchaseResponse");
                for (Catalog.Node n : options) {
                    catalog.purchaseOption(x, n);
                }
                if (buy && !confirmed) {
                    String tx = "tx-" + counter.incrementAndGet();
                    x.start("purchase", "transactionId", tx);
                    for (Catalog.Node n : bought) {
                        transactions.put(tx, n.id);
                        x.start("information").leaf("purchasedItem", "id", "d." + n.id);
                        if (n.description() != null) {
                            x.start("description").text(n.description()).end();
                        }
                        x.leaf("purchaseOption", "id", "po." + n.id).end();
                    }
                    Element pm = catalog.payment(method);
                    if (pm != null && "uri".equals(pm.getAttribute("type"))) {
                        // an outside payment provider: the client opens its page, then goes on
                        x.start("payment", "method", method).leaf("uri", "uri", base + "/catalog/pay/" + method).end();
                    }
                    x.end();
                } else if (buy) {
                    boolean ok = !bought.isEmpty();
                    for (Catalog.Node n : bought) {
                        ok &= n.isFree() || paid.contains(n.id);
                    }
                    x.start("purchase", "transactionId", transaction);
                    if (ok) {
                        x.start("processed", "resultCode", "0");
                        for (Catalog.Node n : bought) {
                            x.leaf("purchasedItem", "ticket", "tk-" + n.id + "-" + counter.incrementAndGet());
                            x.leaf("entityVariant", "variantUri", catalog.uri("v." + n.id));
                            x.leaf("purchaseOption", "id", "po." + n.id);
                        }
                        x.end();
                        deliver = true;
                    } else {
                        status = 402;
                    }
                    x.end();
                }
                x.end();
            }
            if (!infos.isEmpty() || !downloads.isEmpty() || deliver) {
                x.start("deliveryResponse");
                Set<Catalog.Node> all = new LinkedHashSet<Catalog.Node>(infos);
                if (deliver) {
                    all.addAll(bought);
                }
                for (Catalog.Node n : all) {
                    catalog.contentInfo(x, n, base);
                }
                for (Catalog.Node n : deliver ? bought : Collections.<Catalog.Node>emptySet()) {
                    for (int i = 0; i < catalog.files(n).size(); i++) {
                        catalog.downloadInfo(x, n, i, base);
                    }
                }
                for (Map.Entry<Catalog.Node, Set<Integer>> dl : downloads.entrySet()) {
                    for (int i : dl.getValue()) {
                        if (i >= 0 && i < catalog.files(dl.getKey()).size() && !(deliver && bought.contains(dl.getKey()))) {
                            catalog.downloadInfo(x, dl.getKey(), i, base);
                        }
                    }
                }
                x.end();
            }
            return x.end().toString();
        }

        /** The "new"/"hot" tag sets of the roots a tag-set request names (the catalog root if none). */
        void tagSets(Xml x) {
            if (tags.isEmpty()) {
                return;
            }
            x.start("tagSets");
            for (Element t : tags) {
                String name = tagNames().contains(Xml.local(t)) ? Xml.local(t) : tagName(t);
                int max = number(Xml.attr(t, "maxCount", "max-count", "max", "count", "limit"), 10);
                for (Catalog.Node root : roots(t)) {
                    for (String tag : name != null ? Collections.singleton(name) : tagNames()) {
                        List<Catalog.Node> items = catalog.tagged(root, tag);
                        items = items.subList(0, Math.min(max, items.size()));
                        StringBuilder sum = new StringBuilder();
                        for (Catalog.Node n : items) {
                            sum.append(catalog.dataChecksum(n));
                        }
                        x.start("tagSet", "objectUri", catalog.uri(root.id), "name", tag,
                                "checksum", Integer.toHexString(sum.toString().hashCode()), "expirationDelta", "60");
                        for (int i = 0; i < items.size(); i++) {
                            x.leaf("tag", "precedence", String.valueOf(i), "path", catalog.path(items.get(i)),
                                    "text", items.get(i).attr("name"));
                        }
                        x.end();
                    }
                }
            }
            x.end();
        }

        /**
         * Filters the items under the search's roots by the term in its match rule (the quoted
         * literal if there is one, URL-decoded, wildcards at its ends dropped), by the kinds it
         * includes, and sorts them by its criteria; withData asks for the matches' entity data.
         */
        void search(Xml x, Element s) {
            List<Element> all = new ArrayList<Element>();
            all.add(s);
            descendants(s, all);
            String rule = null;
            String sort = null;
            String types = null;
            String excluded = "";
            boolean free = true;
            boolean purchasable = true;
            int max = Integer.MAX_VALUE;
            for (Element e : all) {
                rule = first(rule, Xml.attr(e, "matchRule", "pattern", "query", "rule"));
                if (rule == null && Xml.children(e).isEmpty() && Xml.local(e).matches(".*(rule|pattern|query|term|filter).*")) {
                    rule = e.getTextContent().trim();
                }
                sort = first(sort, Xml.attr(e, "criteria", "sort", "sortBy", "order"));
                types = first(types, Xml.attr(e, "include", "includeTypes", "types"));
                excluded += " " + first("", Xml.attr(e, "exclude", "excludeTypes"));
                free &= !"false".equals(Xml.attr(e, "includeArchived"));
                purchasable &= !"false".equals(Xml.attr(e, "includeAll"));
                max = Math.min(max, number(Xml.attr(e, "maxCount", "max-count", "max", "limit"), Integer.MAX_VALUE));
            }
            if (types != null) {
                free &= (" " + types + " ").contains(" free ");
                purchasable &= (" " + types + " ").contains(" purchasable ");
            }
            free &= !(excluded + " ").contains(" free ");
            purchasable &= !(excluded + " ").contains(" purchasable ");
            Catalog.Node action = null;
            for (Element e : all) {
                for (String ref : refs(e)) {
                    Catalog.Node n = catalog.find(key(ref));
                    if (n != null && n.kind.equals("action")) {
                        action = n;
                    }
                }
            }
            List<Catalog.Node> roots = roots(s);
            if (roots.get(0) == catalog.top && s.getParentNode() instanceof Element
                    && !Xml.local((Element) s.getParentNode()).endsWith("request")) {
                roots = roots((Element) s.getParentNode());
            }
            if (action != null && roots.size() == 1 && roots.get(0) == catalog.top) {
                roots = new ArrayList<Catalog.Node>();
                for (String r : action.attr("roots").trim().split("\\s+")) {
                    roots.add(catalog.find(r));
                }
            }
            // One searchResults per root: the client lists each root's matches under that root
            for (Catalog.Node root : roots) {
                List<Catalog.Node> found = catalog.search(term(rule), Collections.singletonList(root), free, purchasable, sort);
                x.start("searchResults", "matchCount", String.valueOf(found.size()));
                x.leaf("root", "id", root.id, "namespace", catalog.namespace);
                for (Catalog.Node n : found.subList(0, Math.min(max, found.size()))) {
                    x.start("match", "objectUri", catalog.uri("d." + n.id), "checksum", catalog.dataChecksum(n));
                    x.leaf("structure", "path", catalog.path(n));
                    x.end();
                    if ("true".equals(Xml.attr(s, "withData"))) {
                        entities.add(n);
                    }
                }
                x.end();
            }
        }

        /** The folders that an element and its children name, or the catalog root if none. */
        List<Catalog.Node> roots(Element t) {
            List<Element> all = new ArrayList<Element>();
            all.add(t);
            descendants(t, all);
            List<Catalog.Node> roots = new ArrayList<Catalog.Node>();
            for (Element e : all) {
                for (String ref : refs(e)) {
                    Catalog.Node n = catalog.find(key(ref));
                    if (n != null && n.kind.equals("folder") && !roots.contains(n)) {
                        roots.add(n);
                    }
                }
            }
            if (roots.isEmpty()) {
                roots.add(catalog.top);
            }
            return roots;
        }
    }

    private Set<String> tagNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Catalog.Node n : catalog.nodes.values()) {
            for (String t : n.attr("tags").trim().split("\\s+")) {
                if (t.length() > 0) {
                    names.add(t);
                }
            }
        }
        return names;
    }

    private static String tagName(Element e) {
        String n = Xml.attr(e, "name", "type", "tag", "tagSet", "set", "key");
        return n == null ? null : n.toLowerCase();
    }

    /** The object references an element holds: id-like attributes, or its text if it has no children. */
    private static List<String> refs(Element e) {
        List<String> refs = new ArrayList<String>();
        for (String a : new String[] { "id", "objectUri", "uri", "ref", "target", "item", "itemId", "object" }) {
            String v = Xml.attr(e, a);
            if (v != null) {
                refs.add(v);
            }
        }
        String text = e.getTextContent().trim();
        if (Xml.children(e).isEmpty() && text.matches("[\\w.:/%-]+")) {
            refs.add(text);
        }
        return refs;
    }

    /** The id in a reference: the last path part of a locator (ncd3://server/namespace/id). */
    private static String key(String ref) {
        String k = ref.trim();
        if (k.indexOf('?') >= 0) {
            k = k.substring(0, k.indexOf('?'));
        }
        return k.substring(k.lastIndexOf('/') + 1);
    }

    private static int fileIndex(String downloadId) {
        return number(downloadId.substring(downloadId.lastIndexOf('.') + 1), -1);
    }

    static String term(String rule) {
        if (rule == null) {
            return "";
        }
        String t = rule;
        int q = t.indexOf('\'');
        if (q >= 0) {
            StringBuilder b = new StringBuilder();
            for (int i = q + 1; i < t.length(); i++) {
                if (t.charAt(i) == '\'') {
                    if (i + 1 < t.length() && t.charAt(i + 1) == '\'') {
                        b.append('\'');
                        i++;
                        continue;
                    }
                    break;
                }
                b.append(t.charAt(i));
            }
            t = b.toString();
        } else if (t.matches("\\w+\\s*[=:~]\\s*.*")) {
            t = t.replaceFirst("\\w+\\s*[=:~]\\s*", "");
        }
        try {
            t = URLDecoder.decode(t, "UTF-8");
        } catch (Exception e) {
            try {
                t = URLDecoder.decode(t.replaceAll("^[%*]+|[%*]+$", ""), "UTF-8");
            } catch (Exception e2) {
                // kept as it is
            }
        }
        return t.replaceAll("^[*%?]+|[*%?]+$", "").trim();
    }

    private static void property(Xml x, String id, String value) {
        x.start("property", "id", id).start("value").text(value).end().end();
    }

    private static String first(String had, String next) {
        return had != null ? had : next;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static String join(Set<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            b.append(b.length() > 0 ? " " : "").append(p);
        }
        return b.toString();
    }

    private static void descendants(Element e, List<Element> into) {
        for (Element c : Xml.children(e)) {
            into.add(c);
            descendants(c, into);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** System property catalog.trace: print each request and answer in full. */
    private static final boolean TRACE = Boolean.getBoolean("catalog.trace");

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 402) {
            // MIDP can't read a 4xx body; the client's Request.readResponse reads these headers
            ex.getResponseHeaders().set("catalogs-client-error-number", "402");
            ex.getResponseHeaders().set("catalogs-client-error-message", "Payment required: this item is not paid.");
        }
        if (TRACE) {
            System.out.println("<<< " + status + " " + ex.getResponseHeaders().entrySet() + "\n" + (data == null ? "" : new String(data, StandardCharsets.UTF_8)));
        }
        ex.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        ex.close();
    }
}
