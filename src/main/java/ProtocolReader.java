import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads UTF-8 text from a byte stream one byte at a time, so that getPosition gives the byte
 * offset reached; the signature check uses these offsets to cut the signed parts out of the
 * document bytes.
 */
public final class ProtocolReader extends Reader {
    private InputStream in;
    private int position = 0;
    /** Low half of a surrogate pair still to be returned, or -1. */
    private int pending = -1;

    public ProtocolReader(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("ProtocolReader(null)");
        }
        this.in = in;
    }

    /**
     * Number of bytes read so far.
     */
    public final int getPosition() {
        return this.position;
    }

    private int readByte() throws IOException {
        int b = this.in.read();
        if (b != -1) {
            this.position++;
        }
        return b;
    }

    public final int read() throws IOException {
        if (this.pending != -1) {
            int c = this.pending;
            this.pending = -1;
            return c;
        }
        int b = readByte();
        if (b < 0x80) {
            return b;
        }
        int more;
        int c;
        if (b >= 0xF0) {
            more = 3;
            c = b & 0x07;
        } else if (b >= 0xE0) {
            more = 2;
            c = b & 0x0F;
        } else if (b >= 0xC0) {
            more = 1;
            c = b & 0x1F;
        } else {
            // a stray continuation byte stands for itself
            return b;
        }
        while (more-- > 0) {
            int next = readByte();
            if (next == -1) {
                return -1;
            }
            c = (c << 6) | (next & 0x3F);
        }
        if (c > 0xFFFF) {
            c -= 0x10000;
            this.pending = 0xDC00 | (c & 0x3FF);
            return 0xD800 | (c >> 10);
        }
        return c;
    }

    public final int read(char[] buffer, int offset, int length) throws IOException {
        int count = 0;
        while (count < length) {
            int c = read();
            if (c == -1) {
                return count == 0 ? -1 : count;
            }
            buffer[offset + count] = (char) c;
            count++;
        }
        return count;
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
