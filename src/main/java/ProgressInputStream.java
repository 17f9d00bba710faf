/*
 * Wraps an input stream and, after each bulk read, reports the running byte count against the
 * expected total to a DisplayController. abort() makes every later read throw IOException, and
 * close() closes the wrapped stream and drops it.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream {

	private InputStream source;

	private DisplayController listener;

	private long bytesRead;

	private long totalLength;

	private boolean closed;

	public ProgressInputStream(DisplayController view, long total, InputStream in) {
		bytesRead = 0;
		totalLength = 0;
		closed = false;
		listener = view;
		totalLength = total;
		source = in;
	}

	public final void abort() {
		closed = true;
	}

	/**
	 * Single-byte reads do not update the progress count.
	 */
	public final int read() throws IOException {
		if (closed) {
			throw new IOException();
		}

		try {
			return source.read();
		} catch (NullPointerException e) {
			throw new IOException();
		}
	}

	public final int read(byte[] buf, int offset, int length) throws IOException {
		if (closed) {
			throw new IOException();
		}

		int read;
		try {
			read = source.read(buf, offset, length);
		} catch (NullPointerException e) {
			throw new IOException();
		}
		// Example: total 1000 and two reads of 400 bytes report (400, 1000), then (800, 1000).
		listener.updateProgress(bytesRead += (long) read, totalLength);
		return read;
	}

	/**
	 * Calling it again does nothing, because the source is cleared after the first close.
	 */
	public final void close() throws IOException {
		if (source == null) {
			return;
		} else {
			source.close();
			source = null;
			return;
		}
	}
}
