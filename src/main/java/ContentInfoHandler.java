/*
 * Builds a ContentInfo record from parsed response elements. Start tags (sendWithParams) create or
 * fill objects from their attributes, and end tags (sendTo) attach them. contentInfo creates the
 * record. Each fileInfo creates an AppDescriptor, which javaMidlet and downloadInfo then fill.
 * uriInfo and accessInfo add to the record. The record, descriptor and namespace are shared
 * fields, so elements must arrive in that nesting order.
 */
import java.util.Hashtable;

public final class ContentInfoHandler implements QueryRequest {
    private ContentInfo contentInfo;
    private AppDescriptor fileInfo;
    private NcdResponseParser parser;
    private ResultSink2 contentSink;
    private String namespace;

    public ContentInfoHandler(NcdResponseParser parser) {
        this.parser = parser;
        // The sink and namespace are copied once from the parser, so the parser's sink must be set
        // before this handler is built. The namespace holds until a contentInfo element replaces
        // it.
        contentSink = this.parser.getContentSink();
        namespace = parser.getNamespace();
    }

    public final void onProtocolError(ProtocolException exception) {
        // Rethrows the error unchanged. Passing RuntimeException as the type argument lets a
        // checked exception leave without a throws clause.
        ContentInfoHandler.<RuntimeException>throwUnchecked(exception);
    }

    // Rethrows the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original object is thrown with its real type.
        throw (T) thrown;
    }

    public final void flush() {
        // no op
    }

    public final void sendTo(String name, int charDelta) {
        if (name.equals("contentInfo")) {
            contentSink.addNotice(contentInfo);
        } else if (name.equals("fileInfo")) {
            // Closing fileInfo adds the finished descriptor to the record; both must already exist
            // from their start tags.
            contentInfo.addItem(fileInfo);
        }
    }

    public final void sendWithParams(String name, int charDelta,
            Hashtable params, String content) throws SimpleTagged {
        if (name.equals("contentInfo")) {
            // An explicit namespace attribute overrides the response header's; this local shadows
            // the field until it is copied into it below.
            String namespace = params.containsKey("namespace")
                    ? (String) params.get("namespace") : parser.getNamespace();

            // A record in the root namespace is refused with error 57 unless the session is
            // primary.
            if ((namespace != null) && namespace.equals("root")
                    && !parser.getSession().isPrimary()) {
                throw new
                        SimpleTagged(57);
            }

            this.namespace = namespace;
            contentInfo = new ContentInfo((String) params.get("id"),
                    namespace);

            if (params.containsKey("checksum")) {
                contentInfo.setChecksum((String) params.get("checksum"));
            }


            if (params.containsKey("installationReportUri")) {
                contentInfo.setInstallationReportUri((String) params.get(
                        "installationReportUri"));
            }


            if (params.containsKey("totalSize")) {
                // A non-numeric totalSize throws NumberFormatException.
                contentInfo.setLifetime(Long.parseLong(
                        (String) params.get("totalSize")));
            }
        } else if (name.equals("fileInfo")) {
            fileInfo = new AppDescriptor();

            if (params.containsKey("fileName")) {
                fileInfo.setKey((String) params.get("fileName"));
            }

            if (params.containsKey("size")) {
                fileInfo.setSize(Long.parseLong((String) params.get(
                        "size")));
            }

            if (params.containsKey("mime")) {
                fileInfo.setJarUrl((String) params.get("mime"));
            }

            if (params.containsKey("purpose")) {
                fileInfo.setProvider((String) params.get(
                        "purpose"));
            }

            if (params.containsKey("launchable")) {
                fileInfo.setTrusted((String) params.get(
                        "launchable"));
            }
        } else if (name.equals("javaMidlet")) {
            // Fills the descriptor from the latest fileInfo start tag; absent attributes are
            // stored as null.
            fileInfo.setName((String) params.get("name"));
            fileInfo.setVendor((String) params.get(
                    "vendor"));
            fileInfo.setVersion((String) params.get("version"));
        } else if (name.equals("downloadInfo")) {
            ItemKey lk = UrlUtil.parseServerUrl((String) params.get(
                    "objectUri"));

            // A key parsed into root is moved into the current namespace, so root with namespace
            // "shop" becomes "shop". The check below then refuses only when that namespace is
            // itself root on a non-primary session.
            if (lk.getNamespace().equals("root")) {
                lk.setNamespace(namespace);
            }

            String ns = lk.getNamespace();

            if (ns.equals("root") && !parser.getSession().isPrimary()) {
                throw new SimpleTagged(57);
            }

            if (params.containsKey("checksum")) {
                lk.setLabel((String) params.get("checksum"));
            }

            fileInfo.setData(lk);
        } else if (name.equals("uriInfo")) {
            if (params.containsKey("mime")) {
                contentInfo.setMimeType((String) params.get("mime"));
            }
        } else if (name.equals("accessInfo")) {
            ItemKey lk = UrlUtil.parseServerUrl((String) params.get(
                    "objectUri"));

            if (lk.getNamespace().equals("root")) {
                lk.setNamespace(namespace);
            }

            String ns = lk.getNamespace();

            if (ns.equals("root") && !parser.getSession().isPrimary()) {
                throw new SimpleTagged(57);
            }

            if (params.containsKey("checksum")) {
                lk.setLabel((String) params.get("checksum"));
            }

            // Same key handling as downloadInfo, but stored on the record rather than the
            // descriptor.
            contentInfo.setAccessInfo(lk);
        }
    }
}
