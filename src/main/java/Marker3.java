/**
 * Request marker over Base that declares no members of its own.
 */
public interface Marker3 extends Base {
}
