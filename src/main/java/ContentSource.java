/*
 * Interface for a Vector of items set together with their owning TreeNode, plus index, key and
 * selected-index accessors.
 */
import java.util.Vector;

public interface ContentSource
{
    void setItems( TreeNode owner,
                   Vector items);

    TreeNode getOwner();

    Vector getItems();

    void setIndex( int index);

    void setKey( ItemKey itemKey);

    int getSelectedIndex();
}
