/*
 * Collects Advertisement entries in insertion order and returns them by index, counting each add.
 * The maximum size given to the constructor is only stored and returned by getMaxSize; add does
 * not check it. getType answers the fixed code 38.
 */
import java.util.Vector;

public final class ItemList2 implements TaskHandler {

    private Vector items;
    private int maxSize;
    private int addCount;

    public final int getMaxSize() {
        return maxSize;
    }

    public ItemList2(int maxSize) {
        this.maxSize = maxSize;
        items = new Vector();
        this.addCount = 0;
    }

    public final void add(Advertisement entry) {
        // add to end of list
        addCount++;
        this.items.addElement(entry);
    }

    public final int size() {
        return this.items.size();
    }

    public final Advertisement get(int index) {
        return (Advertisement) this.items.elementAt(index);
    }

    // override
    public final int getType() {
        return 38;
    }
}
