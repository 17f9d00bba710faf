/**
 * Text lookup by numeric id (see Strings): returns a placeholder made from the id and its arguments.
 */
public class Texts {

	/** The device's language code (from microedition.locale), e.g. "en". */
	public static String languageCode = languageOf(System.getProperty("microedition.locale"));

	private static String languageOf(String locale) {
		if (locale == null || locale.length() < 2) {
			return "en";
		}
		return locale.substring(0, 2).toLowerCase();
	}

	public static String get(int id) {
		return Strings.get(id);
	}

	public static String getText(int id) {
		return Strings.get(id);
	}

	public static String format(int id, String[] args) {
		return Strings.get(id, args);
	}
}
