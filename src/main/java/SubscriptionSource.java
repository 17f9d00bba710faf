/**
 * A ResourceHandler subtype that declares no members of its own.
 */
public interface SubscriptionSource extends ResourceHandler {
	
}
