import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ItemBase extends ContentSpec {

	private String name;
	private CommandSpec identifier;

	protected ItemBase(String providerNamespace, String identifier, String name) {
		super(providerNamespace, identifier);
		// A null or empty name is rejected, since the command identifier is built from it.
		if (name == null || name.length()==0) {
			throw new IllegalArgumentException();
		}
		this.initName(name);
	}
	
	private void initName(String name) {
		this.name = name;
		this.identifier = new CommandSpec(name, 8, 0);
	}
	
	public final CommandSpec getIdentifier() {
		return identifier;
	}

	public abstract boolean isEnabled();
	
	public final void validate(ScreenCommandHandler sink) {
		sink.showCommand(identifier);
	}

	public short getKind() {
		return getTypeCode();
	}
	
	/**
	 * Reads the contents of this object from the input stream.
	 * 
	 * @param input the input stream
	 * @throws IOException if an error occurred during deserialization
	 */
	public void readFrom(InputStream input) throws IOException {
		// Superclass fields come first in the stream, then the name, matching the order writeTo
		// produces.
		super.readFrom(input);
		DataInputStream dataInput = new DataInputStream(input);
		this.initName((String)ObjectCodec.readObject(dataInput));
	}

	/**
	 * Writes the contents of this object in binary to the output stream.
	 * 
	 * @param output the output stream
	 * @throws IOException if an error occurred during serialization
	 */
	public void writeTo(OutputStream output) throws IOException {
		super.writeTo(output);
		DataOutputStream dataOutput = new DataOutputStream(output);
		ObjectCodec.writeObject(name, dataOutput);
	}
}
