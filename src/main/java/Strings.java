/**
 * The program's text lookup by numeric id. The text table is not part of this source: every
 * lookup returns a placeholder made from the id (and its arguments), so every screen still opens.
 */
public class Strings {

	/** Vendor code stored with the device properties; none is known without the text table. */
	public static String VENDOR_CODE = null;

	public static String get(int id) {
		return "#" + id;
	}

	public static String get(int id, String[] args) {
		StringBuffer sb = new StringBuffer("#").append(id);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				sb.append(i == 0 ? " " : ", ").append(args[i]);
			}
		}
		return sb.toString();
	}

	public static String format(int id, String[] args) {
		return get(id, args);
	}

	public static String getMessage(int id) {
		return get(id);
	}

	public static String getMessageWithArgs(int id, String[] args) {
		return get(id, args);
	}

	public static String getString(int id) {
		return get(id);
	}

	public static String getString(int id, String[] args) {
		return get(id, args);
	}

	public static String text(int id) {
		return get(id);
	}
}
