/**
 * A cache entry's place in its registry's LRU list (a NodeList); it holds the value, strongly or
 * through a WeakReference once it has left the list.
 */
final class CacheSlot {
    private final NodeList list;
    private Object value;
    private CacheSlot next;
    private CacheSlot prev;
    private boolean linked;

    CacheSlot(NodeList list, Persistable value) {
        this.list = list;
        this.value = value;
    }

    final Object getValue() {
        return value;
    }

    final void setValue(Object value) {
        this.value = value;
    }

    /**
     * Takes the slot out of its list, so it can be added again as the most recent.
     */
    final void release() {
        if (linked) {
            unlink();
        }
    }

    final void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            NodeList.setFirstOf(list, next);
        }
        if (next != null) {
            next.prev = prev;
        } else {
            NodeList.setLastOf(list, prev);
        }
        next = null;
        prev = null;
        linked = false;
        NodeList.decrementSizeOf(list);
    }

    static boolean isLinked(CacheSlot slot) {
        return slot.linked;
    }

    static void setLinked(CacheSlot slot, boolean linked) {
        slot.linked = linked;
    }

    static void setNext(CacheSlot slot, CacheSlot next) {
        slot.next = next;
    }

    static void setPrev(CacheSlot slot, CacheSlot prev) {
        slot.prev = prev;
    }
}
