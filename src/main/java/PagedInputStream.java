import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>PagedInputStream</code> class implements an input stream that reads from a paged source, which can be
 * randomly accessed.
 */
public final class PagedInputStream extends InputStream {
    
    /**
     * Source of random access.
     */
    private PagedSource source;
    
    /**
     * The underlying input stream.
     */
    private InputStream current = null;
    
    /**
     * The position in the paged source.
     */
    private long position = 0l;
    
    /**
     * Whether the stream is open.
     */
    private boolean open = true;
    
    /**
     * Creates the stream using the given source of random access.
     * 
     * @param source the source of random access.
     */
    public PagedInputStream(final PagedSource source) throws ErrorCodeException {
        if (source == null) {
            // Source must not be null
            throw new IllegalArgumentException();
        }
        this.source = source;
        // The first page is opened at position 0 while the object is still being built.
        current = source.open(position);
    }
    
    /**
     * Returns whether the stream is closed.
     * 
     * @return whether the stream is closed.
     */
    public boolean isClosed() {
        if (!open) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads the next byte of data from the input stream.
     * 
     * @return an int in the range [0, 255], the next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException if any I/O errors occur.
     */
    public synchronized int read() throws IOException {
        if (!open) {
            throw new IOException();
        }
        int count = 0;
        if ((count = current.read()) >= 0) {
            position++;
            
            return count;
        } else if (count == 0) {
            return count;
        } else if (count == -1) {
            
            // The stream ends once every byte of the source has been read.
            if (position >= source.getLength()) {
                return -1;
            }
            if (!open) {
                return -1;
            }
            // The exhausted page stream is replaced by a new one opened at the current position,
            // and the method then recurses to read from it.
            try {
                current = source.open(position);
            } catch (ErrorCodeException error) {
                throw new IOException();
            }
        }
        // When the source is not ready the read ends with -1 instead of recursing, which also
        // stops the recursion.
        if (!source.isReady()) {
            return -1;
        }
        return read();
    }
    
    /**
     * Reads up to <code>b.length</code> bytes of data from the input stream into an array of bytes.
     * 
     * @see #read(byte[], int, int)
     * @param buffer the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the
     *         stream has been reached.
     * @throws IOException if any I/O errors occur.
     */
    public int read(final byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
    
    /**
     * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes. An attempt is made to
     * read as many as <code>len</code> bytes, but a smaller number may be read. The number of bytes actually read is
     * returned as an integer.
     * 
     * @param buffer the buffer into which the data is read.
     * @param offset the start offset in array <code>b</code> at which the data is written.
     * @param length the maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the
     *         end of the stream has been reached.
     * @throws IOException if any I/O errors occur.
     */
    public synchronized int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (!open) {
            throw new IOException();
        }
        int count = 0;
        if ((count = current.read(buffer, offset, length)) > 0) {
            position += count;
            
            return count;
        } else if (count == 0) {
            return 0;
        } else if (count == -1) {
            
            if (position >= source.getLength()) {
                return -1;
            }
            if (!open) {
                return -1;
            }
            try {
                current = source.open(position);
            } catch (ErrorCodeException error) {
                throw new IOException();
            }
        }
        if (!source.isReady()) {
            return -1;
        }
        // After a reopen, the recursive call fills the same buffer range from the fresh page
        // stream.
        return read(buffer, offset, length);
    }
    
    /**
     * Returns the number of bytes that can be read from this input stream without blocking.
     * 
     * @return the number of bytes that can be read from this input stream without blocking.
     * @throws IOException if any I/O errors occur.
     */
    public int available() throws IOException {
        // This reports only what the current page stream holds, not what is left in the whole
        // source.
        return current.available();
    }
    
    /**
     * Closes this input stream and releases any system resources associated with the stream.
     * 
     * @throws IOException if any I/O errors occur.
     */
    public synchronized void close() throws IOException {
        // The flag is cleared first so reads that follow throw IOException; the source is released
        // last.
        open = false;
        super.close();
        source.release();
    }
    
}
