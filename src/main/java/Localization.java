/**
 * Text lookup by numeric id (see Strings): returns a placeholder made from the id.
 */
public class Localization {

	public static String get(int id) {
		return Strings.get(id);
	}
}
