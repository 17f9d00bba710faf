/**
 * CacheSlot list.
 *
 */
public final class NodeList {
    /**
     * Last.
     */
    private CacheSlot last;

    /**
     * First.
     */
    private CacheSlot first;

    /**
     * Size.
     */
    private int size;

    /**
     * Adds element.
     * 
     * @param slot
     *            CacheSlot.
     */
    public final void add(final CacheSlot slot) {
        // A slot can belong to only one list at a time; a null or already linked slot is rejected.
        if (slot == null || CacheSlot.isLinked(slot)) {
            throw new IllegalArgumentException();
        }

        if (this.last != null) {
            CacheSlot.setNext(this.last, slot);
        }

        // The new slot's prev is the old last, or null when the list was empty.
        CacheSlot.setPrev(slot, this.last);
        this.last = slot;

        if (this.first == null) {
            this.first = slot;
        }

        CacheSlot.setLinked(slot, true);

        size++;
    }

    /**
     * Moves the slot to the end, as the most recently used.
     */
    public final void touch(final CacheSlot slot) {
        if (CacheSlot.isLinked(slot)) {
            slot.unlink();
        }
        add(slot);
    }

    /**
     * Returns first.
     * 
     * @return CacheSlot.
     */
    public final CacheSlot getFirst() {
        return this.first;
    }

    /**
     * Returns size.
     * 
     * @return Size.
     */
    public final int getSize() {
        return this.size;
    }

    /**
     * Provides access to field.
     * 
     * @param obj
     *            Object.
     * @return Field.
     */
    static CacheSlot lastOf(final NodeList obj) {
        return obj.last;
    }

    /**
     * Provides access to field.
     * 
     * @param obj
     *            Object.
     * @param val
     *            Value.
     * @return Value.
     */
    static CacheSlot setLastOf(final NodeList obj, final CacheSlot val) {
        return obj.last = val;
    }

    /**
     * Provides access to field.
     * 
     * @param obj
     *            Object.
     * @return Field.
     */
    static CacheSlot firstOf(final NodeList obj) {
        return obj.first;
    }

    /**
     * Provides access to field.
     * 
     * @param obj
     *            Object.
     * @param val
     *            Value.
     * @return Value.
     */
    static CacheSlot setFirstOf(final NodeList obj, final CacheSlot val) {
        return obj.first = val;
    }

    /**
     * Provides access to field.
     * 
     * @param obj
     *            Object.
     * @return Field.
     */
    static int decrementSizeOf(final NodeList obj) {
        // Returns the size before decrementing, for example 3 while size becomes 2.
        return obj.size--;
    }
}
