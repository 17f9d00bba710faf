import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Counterpart of DataReader: writes record fields into an in-memory buffer in the form that
 * DataReader reads back.
 */
public final class DataWriter {

	public final ByteArrayOutputStream buffer;
	private final DataOutputStream output;

	public DataWriter() {
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	public final void close() throws IOException {
		output.close();
		buffer.close();
	}

	public final byte[] toByteArray() {
		return buffer.toByteArray();
	}

	// a true flag stands for null and no string data follows
	public final void writeString(String value) throws IOException {
		output.writeBoolean(value == null);
		if (value != null) {
			output.writeUTF(value);
		}
	}

	public final void writeLong(long value) throws IOException {
		output.writeLong(value);
	}

	public final void writeInt(int value) throws IOException {
		output.writeInt(value);
	}

	public final void writeBoolean(boolean value) throws IOException {
		output.writeBoolean(value);
	}

	public final void writeByte(byte value) throws IOException {
		output.writeByte(value);
	}

	// no date is stored as 0
	public final void writeDate(Date value) throws IOException {
		output.writeLong(value == null ? 0 : value.getTime());
	}

	public final void writeFloat(float value) throws IOException {
		output.writeFloat(value);
	}

	public final void writeDouble(double value) throws IOException {
		output.writeDouble(value);
	}

	// a 4-byte length precedes the data
	public final void writeBytes(byte[] value) throws IOException {
		output.writeInt(value.length);
		output.write(value, 0, value.length);
	}
}
