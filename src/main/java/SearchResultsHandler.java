/*
 * Builds a search result tree from element callbacks made by a response parser and passes it to
 * the parser context's content sink. sendWithParams takes each element's attributes: searchResults
 * records the match count, root creates the result TreeNode, match parses the object URI,
 * structure parses the path to the matched node, and remoteLink queues a kind-4 node. sendTo on
 * match turns the latest structure and match into a kind-0 node. sendTo on searchResults attaches
 * every queued node, sets the count and hands the tree to removeResult. A match needs a structure
 * before it and searchResults needs a root before it; otherwise SimpleTagged is thrown.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class SearchResultsHandler implements QueryRequest {
    private NcdResponseParser context;
    /**
     * -1 means no usable matchCount attribute was seen, so the number of collected matches is used
     * instead.
     */
    private int matchCount = -1;
    private TreeNode resultSet = null;
    private ItemKey currentMatch = null;
    private ItemKey structureObject = null;
    private Vector matches = new Vector();
    private Vector remoteLinks = new Vector();

    public SearchResultsHandler(NcdResponseParser context) {
        if (context == null) {
            throw new IllegalArgumentException("SearchResultsHandler(null)");
        }
        this.context = context;
    }

    public final void sendWithParams(String name, int depth, Hashtable attributes, String text) throws SimpleTagged {
        if (name.equals("searchResults")) {
            try {
                // A missing or non-numeric attribute makes parseInt throw, which leaves matchCount
                // at -1.
                this.matchCount = Integer.parseInt((String) attributes.get("matchCount"));
            } catch (Exception e) {
                // ignore
            }
        } else if (name.equals("root")) {
            String extra = (String) attributes.get("id");
            String location = (String) attributes.get("namespace");
            // The namespace defaults to the context namespace. A "root" namespace is refused with
            // code 57 unless the session is primary.
            if (location == null) {
                location = this.context.getNamespace();
            }
            if (location.equals("root") && !this.context.getSession().isPrimary()) {
                throw new SimpleTagged(57);
            }
            String root = this.context.getSessionId();
            try {
                this.resultSet = new TreeNode(extra, location);
            } catch (Exception e) {
                throw new SimpleTagged(50);
            }
            this.resultSet.setTitle(root);
            this.resultSet.setKind((short) 1);
        } else if (name.equals("match")) {
            try {
                this.currentMatch = UrlUtil.parseServerUrl((String) attributes.get("objectUri"));
                // A missing extra becomes the session id and a "root" namespace becomes the
                // context namespace. The checksum is stored as the label. Any failure, including a
                // missing objectUri, becomes code 51.
                if (this.currentMatch.getExtra() == null) {
                	this.currentMatch.setExtra(this.context.getSessionId());
                }
                if (this.currentMatch.getNamespace().equals("root")) {
                	this.currentMatch.setNamespace(this.context.getNamespace());
                }
                this.currentMatch.setLabel((String) attributes.get("checksum"));
            } catch (Exception e) {
                throw new SimpleTagged(51);
            }
        } else if (name.equals("structure")) {
            try {
                ObjectList hierarchy = UrlUtil.parseServerList((String) attributes.get("path"));
                // The parsed path is adjusted with the context namespace and the session id. Only
                // its last element is kept, and the next closing match attaches to it.
                hierarchy.setValueFor(this.context.getNamespace(), "root");
                hierarchy.applyDefault(this.context.getSessionId());
                this.structureObject = hierarchy.last();
            } catch (Exception e) {
                throw new SimpleTagged(52);
            }
        } else if (name.equals("remoteLink")) {
            try {
                // The target is adjusted in the same way as a match URI. Each link becomes a
                // kind-4 node that is attached only when searchResults closes.
                ItemKey link = UrlUtil.parseServerUrl((String) attributes.get("target"));
                if (link.getExtra() == null) {
                	link.setExtra(this.context.getSessionId());
                }
                if (link.getNamespace().equals("root")) {
                	link.setNamespace(this.context.getNamespace());
                }
                TreeNode result = new TreeNode(link.getId(), link.getNamespace());
                result.setTitle(link.getExtra());
                result.setKind((short) 4);
                this.remoteLinks.addElement(result);
            } catch (Exception e) {
                throw new SimpleTagged(53);
            }
        }
    }

    public final void sendTo(String name, int depth) throws SimpleTagged {
        if (name.equals("searchResults")) {
            if (this.resultSet == null) {
                throw new SimpleTagged(54);
            }
            // Matches are attached first and remote links after them, which fixes the order of the
            // children.
            for (int i = 0; i < this.matches.size(); i++) {
            	TreeNode element = (TreeNode) this.matches.elementAt(i);
                this.resultSet.addChild(element);
            }
            for (int i = 0; i < this.remoteLinks.size(); i++) {
            	TreeNode element = (TreeNode) this.remoteLinks.elementAt(i);
                this.resultSet.addChild(element);
            }
            // The level is the attribute count when one was given, otherwise the number of
            // matches. For example, with no attribute and 3 matches the level is 3. Remote links
            // are never counted.
            this.resultSet.setLevel(this.matchCount < 0 ? this.matches.size() : this.matchCount);
            this.resultSet.setOrder(this.resultSet.getLevel());
            this.context.getContentSink().removeResult(this.resultSet);
        } else if (name.equals("match")) {
            // structureObject is not cleared after use, so a match with no structure of its own
            // reuses the previous one.
            if (this.structureObject == null) {
                throw new SimpleTagged(55);
            }
            TreeNode element = new TreeNode(this.structureObject.getId(), this.structureObject.getNamespace());
            element.setTitle(this.structureObject.getExtra());
            element.setKind((short) 0);
            // The node's data is the match key, with its checksum as the label.
            element.setData(this.currentMatch);
            this.matches.addElement(element);
        }
    }

    public final void flush() {
        // do nothing
    }

    public final void onProtocolError(ProtocolException error) {
        try {
            // The ProtocolException is rethrown unwrapped, and sneakyThrow lets it leave this
            // method whatever exceptions it declares.
            throw error;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T stops the compiler from requiring the exception to be declared.
        // This method always throws, and its RuntimeException return type exists only so callers
        // can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
