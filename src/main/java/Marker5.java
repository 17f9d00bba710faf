/**
 * Extends Base without adding any members of its own.
 */
public interface Marker5 extends Base {
	
}
