/**
 * Combines the AppCallback and ScreenListener contracts into one type with no added members.
 */
public interface NamedSource extends AppCallback, ScreenListener {
	
}
