/*
 * Receives objects taken from a parsed response, with one method for each kind of object, plus
 * removeResult for a result tree and setItems for a whole item list.
 */
import java.util.Vector;

public interface ResultSink2 {

    void addType(ContentSpec mdLocator);

    void addFilter(String type, String name, boolean enabled);

    void addResult(TreeNode itemSet);

    void addItem(TagSet eventItem);

    void addList(ObjectList path);

    void removeResult(TreeNode itemSet);

    void setItems(Vector items);

    void addSource(PurchaseOption playable);

    void addEntry(DownloadItem downloadable);

    void addNotice(ContentInfo notification);

    void addLink(ExtendedUri updateInfo);

    void addRecord(ServiceNamespace contact);

    void addTag(SubscriptionStatus category);

}
