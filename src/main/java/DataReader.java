/*
 * Reads typed values in order from a byte array through a DataInputStream, so the caller must ask
 * for them in the exact order and types they were written; nullable strings, dates and byte arrays
 * use the small encodings below.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public final class DataReader {

	private DataInputStream input;
	private ByteArrayInputStream byteSource;

	public DataReader(byte[] source) {
		byteSource = new ByteArrayInputStream(source);
		input = new DataInputStream(byteSource);
	}
	
	public final void close() throws IOException {
		byteSource.close();
		input.close();
	}

	public final String readString() throws IOException {
		// A leading true flag means null with no string after it; false means a modified UTF-8
		// string follows.
		boolean isNull = input.readBoolean();
		return isNull ? null : input.readUTF();
	}

	public final long readLong() throws IOException {
		return input.readLong();
	}

	public final int readInt() throws IOException {
		return input.readInt();
	}

	public final boolean readBoolean() throws IOException {
		return input.readBoolean();
	}

	public final byte readByte() throws IOException {
		return input.readByte();
	}

	// a stored 0 stands for no date
	public final Date readDate() throws IOException {
		final long value = input.readLong();
		return value == 0 ? null : new Date(value);
	}

	public final float readFloat() throws IOException {
		return input.readFloat();
	}

	public final double readDouble() throws IOException {
		return input.readDouble();
	}
	
	public final byte[] readBytes() throws IOException {
		// An int length comes first; readFully throws EOFException if fewer bytes remain.
		int length = input.readInt();
		byte[] value = new byte[length];
		input.readFully(value, 0, length);
		return value;
	}
}
