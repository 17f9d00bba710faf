import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Status of a subscription.
 */
public final class SubscriptionStatus implements Persistable {
	
	/**
	 * Subscription id.
	 */
	private ItemKey id;
	
	/**
	 * The credits of this subscription.
	 */
	private String credits;
	
	/**
	 * Number of minutes to become valid.
	 */
	private long validityDelay = 0;
	
	/**
	 * Subscription duration in minutes.
	 */
	private long validityDelta = 0;
	
	/**
	 * Is a continuous subscription? If not one-shot.
	 */
	private boolean continuous = false;
	
	/**
	 * Was the subscription cancelled?
	 */
	private boolean cancelled = false;
	
	/**
	 * When did the subscription expire
	 */
	private Date expiredOn;
	
	/**
	 * The moment until which the subscription is valid.
	 */
	private Date validUntil;
	
	/**
	 * The moment in which the status was created.
	 */
	private long creationTime = -1;
	
	
	/**
	 * Constructor.
	 */
	public SubscriptionStatus(ItemKey id) {
		super();
		this.id = id;
		this.creationTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Is the subscription currently active?
	 */
	public final boolean isActive() {
		// not active if still not valid
		if ( this.validityDelay > 0 )
			return false;
		// a cancelled continuous subscription is not active without time and credits left
		if ( this.continuous && this.cancelled && this.validityDelta == 0 && this.credits == null )
			return false;
		// a one-shot subscription is not active once expired
		if ( !this.continuous && this.validityDelta == 0 && this.expiredOn != null )
			return false;
		
		return true;
	}
	
	
	public final void setValidityDelay(long delay) {
		this.validityDelay = delay;
	}
	
	
	public final void setValidityDelta(long delta) {
		this.validityDelta = delta;
	}
	
	
	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	
	public final void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}
	
	
	public final void setCredits(String credits) {
		this.credits = credits;
	}
	
	
	public final void setExpiredOn(Date date) {
		this.expiredOn = date;
	}
	
	
	public final Date getExpiredOn() {
		return this.expiredOn;
	}
	
	
	public final ItemKey getId() {
		return this.id;
	}
	

	public final long getValidityDelay() {
		return this.validityDelay;
	}

	
	public final String getCredits() {
		return this.credits;
	}
	
	
	public final boolean isContinuous() {
		return this.continuous;
	}

	
	/**
	 * Computed once and cached, so setters called afterwards do not move it. Example: delay 10 and
	 * delta 50 give creationTime plus 60 * 60000 = 3,600,000 ms.
	 */
	public final Date getValidUntil() {
		if ( this.validUntil == null ) {
			// Delay and delta are minutes, so multiplying by 60000L gives milliseconds in long
			// arithmetic.
			this.validUntil = new Date(this.creationTime + (this.validityDelay + this.validityDelta) * 60000L);
		}
		return this.validUntil;
	}


	public final boolean isCancelled() {
		return this.cancelled;
	}
	
	
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("SubscriptionStatus: ");
		buf.append("\n - id: " + this.id);
		// Calls into id, so id must be non-null here.
		buf.append("\n - remote id: " + this.id.getId());
		buf.append("\n - credits: " + this.credits);
		buf.append("\n - validityDelay: " + this.validityDelay);
		buf.append("\n - validityDelta: " + this.validityDelta);
		buf.append("\n - continuous: " + this.continuous);
		buf.append("\n - cancelled: " + this.cancelled);
		buf.append("\n - expiredOn: " + this.expiredOn);
		
		return buf.toString();
	}

	
	public final short getTypeCode() {
		return 8198;
	}
	
	
	/**
	 * The order must mirror writeTo. A null id or null dates in the stream leave the current
	 * values in place, and creationTime is not part of the stream.
	 */
	public final void readFrom(InputStream is) throws IOException {
		
		DataInputStream dis = new DataInputStream(is);
		
		Object o = ObjectCodec.readObject(dis);
		if ( o != null ) {
			this.id = (ItemKey)o;
		}
		
		this.credits = (String)ObjectCodec.readObject(dis);
		this.validityDelay = dis.readLong();
		this.validityDelta = dis.readLong();
		this.continuous = dis.readBoolean();
		this.cancelled = dis.readBoolean();
		
		o = ObjectCodec.readObject(dis);
		if ( o != null ) {
			this.expiredOn = (Date)o;
		}
		
		o = ObjectCodec.readObject(dis);
		if ( o != null ) {
			this.validUntil = (Date)o;
		}
	}


	public final void writeTo(OutputStream os) throws IOException {
		
		DataOutputStream dos = new DataOutputStream(os);
		
		ObjectCodec.writeObject(this.id, dos);
		ObjectCodec.writeObject(this.credits, dos);
		dos.writeLong(this.validityDelay);
		dos.writeLong(this.validityDelta);
		dos.writeBoolean(this.continuous);
		dos.writeBoolean(this.cancelled);
		
		ObjectCodec.writeObject(this.expiredOn, dos);
		// The cached validUntil is stored so a reloaded status keeps the same end moment.
		ObjectCodec.writeObject(this.validUntil, dos);
	}
	
	
}
