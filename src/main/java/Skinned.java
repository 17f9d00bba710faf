/**
 * Skinned component.
 * 
 *
 */
public interface Skinned extends ValueListener {
    // nop
}
