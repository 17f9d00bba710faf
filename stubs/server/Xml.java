/*
 * Part of the catalog server replacement and the ad server stand-in (see CatalogServer): reads the
 * data files and requests, and writes the answers as plain ASCII XML (other characters as
 * references), so that byte and character offsets agree for the signature.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<String>();
    private boolean inStart;

    /** Opens an element; attrs are name, value pairs, and a null value is left out. */
    Xml start(String name, String... attrs) {
        closeStart();
        out.append('<').append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                out.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
            }
        }
        inStart = true;
        open.push(name);
        return this;
    }

    Xml leaf(String name, String... attrs) {
        return start(name, attrs).end();
    }

    Xml text(String text) {
        closeStart();
        out.append(escape(text));
        return this;
    }

    Xml end() {
        String name = open.pop();
        if (inStart) {
            out.append("/>");
            inStart = false;
        } else {
            out.append("</").append(name).append('>');
        }
        return this;
    }

    /** Appends what another writer holds, inside the element open here. */
    Xml append(Xml other) {
        closeStart();
        out.append(other.out);
        return this;
    }

    /** Copies a data-file element with its attributes, text and children. */
    Xml copy(Element e) {
        List<String> attrs = new ArrayList<String>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            attrs.add(e.getAttributes().item(i).getNodeName());
            attrs.add(e.getAttributes().item(i).getNodeValue());
        }
        start(e.getTagName(), attrs.toArray(new String[0]));
        List<Element> kids = children(e);
        if (kids.isEmpty() && e.getTextContent().trim().length() > 0) {
            text(e.getTextContent().trim());
        }
        for (Element k : kids) {
            copy(k);
        }
        return end();
    }

    private void closeStart() {
        if (inStart) {
            out.append('>');
            inStart = false;
        }
    }

    public String toString() {
        return out.toString();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;");
            else if (c < 32 || c > 126) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    /** Parses XML without namespaces, so names keep their prefixes. */
    static Element parse(byte[] data) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad XML: " + e.getMessage());
        }
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The element's name without prefix, in lower case. */
    static String local(Element e) {
        String n = e.getTagName();
        return n.substring(n.indexOf(':') + 1).toLowerCase();
    }

    /** An attribute by name, ignoring prefix and case; null when absent or empty. */
    static String attr(Element e, String... names) {
        for (String want : names) {
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node a = e.getAttributes().item(i);
                String n = a.getNodeName();
                if (n.substring(n.indexOf(':') + 1).equalsIgnoreCase(want) && a.getNodeValue().length() > 0) {
                    return a.getNodeValue();
                }
            }
        }
        return null;
    }

    /**
     * Reads a data file that lives beside these classes: on the classpath as /server/NAME, else in
     * stubs/server/ under the working directory or above the build output these classes run from.
     */
    static byte[] readDataFile(String name) throws IOException {
        InputStream in = Xml.class.getResourceAsStream("/server/" + name);
        if (in != null) {
            try {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
                return buf.toByteArray();
            } finally {
                in.close();
            }
        }
        List<File> places = new ArrayList<File>();
        places.add(new File("stubs/server", name));
        try {
            File dir = new File(Xml.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                places.add(new File(dir, "stubs/server/" + name));
            }
        } catch (Exception e) {
            // no code source: only the working directory is tried
        }
        for (File f : places) {
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
        }
        throw new IOException("data file not found: stubs/server/" + name);
    }
}
