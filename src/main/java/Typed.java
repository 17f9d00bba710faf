/**
 * The <code>Typed</code> interface identifies real instances.
 */
public interface Typed {
    
    /**
     * Returns the resource type.
     * 
     * @return the resource type.
     */
    int getType();
    
}
