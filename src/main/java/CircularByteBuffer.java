/**
 * Fixed-size byte ring that appends literal bytes with writeByte and copies of earlier bytes with
 * appendRepeat, as a sliding-window decoder does, while read drains bytes in the order they were
 * written. Three indices share one array: tail is the next write slot, head is the oldest retained
 * byte used by size and toString, and readPos is the next byte read returns. Writes advance tail
 * and may push head forward once the ring is full; reads only move readPos.
 */
final class CircularByteBuffer {
    private byte[] buffer;
    private int head = 0;
    private int tail = 0;
    private int readPos = 0;

    public CircularByteBuffer(int capacity) {
        // One extra slot keeps a full ring distinct from an empty one, since writeByte moves head
        // whenever tail reaches it; capacity 8 gives a 9-slot array holding at most 8 bytes.
        this.buffer = new byte[capacity + 1];
    }

    public final boolean hasData() {
        if (this.readPos != this.tail) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 once readPos has caught up with tail; otherwise returns the byte and advances
     * readPos with wrap-around.
     */
    public final int read() {
        byte value = -1;
        if (this.readPos != this.tail) {
            value = this.buffer[this.readPos];
            this.readPos = (this.readPos + 1) % this.buffer.length;
        }

        return value;
    }

    /**
     * Counts bytes from head to tail modulo the array length; e.g. length 9, head 7, tail 2 gives
     * (9 - 7 + 2) % 9 = 4.
     */
    private int size() {
        return (this.buffer.length - this.head + this.tail) % this.buffer.length;
    }

    /**
     * Copies length bytes to tail and advances it; length must not exceed the array length, or the
     * second copy runs past the array.
     */
    private void write(byte[] data, int length) {
        int spaceToEnd = this.buffer.length - this.tail;
        int start = this.tail;
        if (spaceToEnd < length) {
            // Data wraps around the end of the buffer: copy it in two parts
            System.arraycopy(data, 0, this.buffer, this.tail, spaceToEnd);
            this.tail = (this.tail + spaceToEnd) % this.buffer.length;
            if (this.head > start || this.head == this.tail) {
                this.head = (this.head + 1) % this.buffer.length;
            }

            // The remainder goes to the front of the array; e.g. length 9, tail 7, 5 bytes: 2 land
            // at indices 7 and 8, 3 at 0 to 2, leaving tail at 3.
            int remaining = length - spaceToEnd;
            System.arraycopy(data, spaceToEnd, this.buffer, 0, remaining);
            int secondStart = this.tail;
            this.tail = (this.tail + remaining) % this.buffer.length;
            if (this.head > secondStart || this.head == this.tail) {
                this.head = (this.tail + 1) % this.buffer.length;
            }

        } else {
            System.arraycopy(data, 0, this.buffer, this.tail, length);
            this.tail = (this.tail + length) % this.buffer.length;
            if (this.head > start || this.head == this.tail) {
                this.head = (this.tail + 1) % this.buffer.length;
            }

        }
    }

    /**
     * Appends length bytes copied from the position distance bytes behind tail, so distance 1
     * repeats the last byte length times.
     */
    public final void appendRepeat(int distance, int length) {
        if (distance >= length) {
            int start = this.tail - distance;
            byte[] chunk = new byte[length];
            if (start >= 0) {
                System.arraycopy(this.buffer, start, chunk, 0, length);
            } else {
                // A negative start wraps the source: e.g. array length 9, tail 2, distance 4 gives
                // start -2, so copying begins at index 7 and continues from index 0.
                int wrappedStart = this.buffer.length + start;
                int firstPart = Math.min(this.buffer.length - wrappedStart, length);
                int secondPart = length - firstPart;
                System.arraycopy(this.buffer, wrappedStart, chunk, 0, firstPart);
                if (secondPart > 0) {
                    System.arraycopy(this.buffer, 0, chunk, firstPart, secondPart);
                }
            }

            this.write(chunk, length);
        } else {
            // The copied run is shorter than the requested length, so it is repeated
            int start = this.tail - distance;
            byte[] chunk = new byte[distance];
            if (start >= 0) {
                System.arraycopy(this.buffer, start, chunk, 0, distance);
            } else {
                int wrappedStart = this.buffer.length + start;
                int firstPart = Math.min(this.buffer.length - wrappedStart, distance);
                int secondPart = distance - firstPart;
                System.arraycopy(this.buffer, wrappedStart, chunk, 0, firstPart);
                if (secondPart > 0) {
                    System.arraycopy(this.buffer, 0, chunk, firstPart, secondPart);
                }
            }

            // The chunk holds one period of the run; e.g. last bytes "ab", distance 2, length 5:
            // writes ab, ab, then 1 byte, giving ababa.
            for (; length > chunk.length; length -= chunk.length) {
                this.write(chunk, chunk.length);
            }

            this.write(chunk, length);
        }

    }

    /**
     * Stores the low 8 bits; when tail lands on head the ring is full, so head moves on and the
     * oldest byte drops out of size and toString.
     */
    public final void writeByte(int value) {
        this.buffer[this.tail] = (byte) value;
        this.tail = (this.tail + 1) % this.buffer.length;
        if (this.head == this.tail) {
            this.head = (this.head + 1) % this.buffer.length;
        }

    }

    /**
     * Lists retained bytes oldest first as signed decimals, e.g. [1, -2]; size() is recomputed on
     * every loop pass.
     */
    public final String toString() {
        String text = "[";
        if (this.size() > 0) {
            for (int i = 0; i < this.size() - 1; ++i) {
                text = text + this.buffer[(this.head + i) % this.buffer.length] + ", ";
            }

            text = text + this.buffer[(this.head + this.size() - 1) % this.buffer.length];
        }

        return text + "]";
    }
}
