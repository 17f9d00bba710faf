/*
 * Walks a RingQueue's buffer, starting at the head of values and stopping when the index reaches
 * the tail of owner. Each nextElement returns one slot and then advances the index.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class RingEnumerator implements Enumeration {

    private final RingQueue owner;
    private RingQueue values;
    private int index;

    /**
     * Constructor - Creates a new instance of RingEnumerator
     */
    public RingEnumerator(RingQueue owner, RingQueue values) {
        this.owner = owner;
        this.values = values;
        index = RingQueue.headOf(values);
    }

    public final boolean hasMoreElements() {
        return ((index != RingQueue.tailOf(owner)) ? true : false);
    }

    public final Object nextElement() {
        if(!hasMoreElements())
            throw new NoSuchElementException();
        Object value = RingQueue.bufferOf(values)[index];
        // The index wraps at the buffer end: with a buffer of length 4, index 3 advances to 0.
        index = (1 + index) % RingQueue.bufferOf(values).length;
        return value;
    }
}
