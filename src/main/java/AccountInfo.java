/*
 * Holds an account's alias, secret and property table on top of the base item fields, and persists
 * them after those fields. readFrom must read exactly what writeTo wrote: base fields first, then
 * alias, secret and properties in that order, so any new field has to be added at the same spot in
 * both methods. isEnabled hands the account to a Submitter and reports true.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Account information.
 */
public final class AccountInfo extends ItemBase {

	/**
	 * Account alias.
	 */
	private String alias = null;
	
	/**
	 * Account secret.
	 */
	private String secret = null;
	
	/**
	 * Account properties.
	 */
	private Hashtable properties = null;
	
	
	public AccountInfo(String title, String namespace) {
		super(title, namespace, Strings.getString(435));
	}
	
	
	public final void initName(String alias) {
		this.alias = alias;
	}
	
	
	public final void setSecret(String secret) {
		this.secret = secret;
	}
	
	
	public final void setProperties(Hashtable properties) {
		this.properties = properties;
	}
	
	
	public final String getAlias() {
		return this.alias;
	}
	
	
	public final String getSecret() {
		return this.secret;
	}
	
	
	public final Hashtable getProperties() {
		return this.properties;
	}
	
	
	/**
	 * Submits the account.
	 * 
	 * @return  Always true.
	 */
	public final boolean isEnabled() {
		
		// Asking whether the account is enabled starts a submission as a side effect, so each call
		// submits again.
		Submitter task = new Submitter(this);
		task.submit();
		
		// The result does not depend on how the submission went.
		return true;
	}
	
	
	public final short getTypeCode() {
		return 3;
	}
	
	
	public final void readFrom(InputStream is) throws IOException {
		
		// Base fields come first so the stream position lines up with the layout writeTo produced.
		super.readFrom(is);
		
		DataInputStream dis = new DataInputStream(is);
		
		this.alias = (String)ObjectCodec.readObject(dis);
		this.secret = (String)ObjectCodec.readObject(dis);
		this.properties = (Hashtable)ObjectCodec.readObject(dis);
	}


	public final void writeTo(OutputStream os) throws IOException {
		
		super.writeTo(os);
		
		DataOutputStream dos = new DataOutputStream(os);
		
		ObjectCodec.writeObject(this.alias, dos);
		ObjectCodec.writeObject(this.secret, dos);
		ObjectCodec.writeObject(this.properties, dos);
	}



	
	
	
}
