import java.util.Enumeration;

/**
 * Queue of fixed capacity; when it is full, enqueue drops the oldest element.
 */
public final class RingQueue {
    private final Object[] buffer;
    private int head;
    private int tail;

    public RingQueue(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        buffer = new Object[capacity + 1];
    }

    public final synchronized void enqueue(Object value) {
        buffer[tail] = value;
        tail = (tail + 1) % buffer.length;
        if (tail == head) {
            buffer[head] = null;
            head = (head + 1) % buffer.length;
        }
    }

    public final int capacity() {
        return buffer.length - 1;
    }

    public final synchronized int size() {
        return (tail - head + buffer.length) % buffer.length;
    }

    /**
     * The elements from the oldest to the newest.
     */
    public final Enumeration elements() {
        return new RingEnumerator(this, this);
    }

    static int headOf(RingQueue queue) {
        return queue.head;
    }

    static int tailOf(RingQueue queue) {
        return queue.tail;
    }

    static Object[] bufferOf(RingQueue queue) {
        return queue.buffer;
    }
}
