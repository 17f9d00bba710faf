/**
 * Implemented by classes that run their own threads
 * and must be able to stop them.
 *
 */
public interface Stoppable
{
    /** 
     * Stops any running activity of the instance.
     */
    void stop();    
}
