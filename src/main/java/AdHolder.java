/**
 * Record subtype that declares no members of its own.
 */
public interface AdHolder extends Record {
  
}
