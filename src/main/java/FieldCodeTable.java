public final class FieldCodeTable {
	/**
	 * Parallel to codes: names[i] maps to codes[i]. codes has 57 entries and names has 59, so the
	 * last two names fall outside the code array.
	 */
	public static final String[] names = { "clientDisclTitle", "clientDisclMsg", "opDisclTitle", "opDisclMsg", // $NON-NLS-1$
		"authRequiredTitle", "authRequiredMsg", "authFailed", "opSkinUpdateTitle", "opSkinUpdateMsg", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"ncdSkinUpdateTitle", "ncdSkinUpdateMsg", "opClientUpdateTitle", "opClientUpdateMsg", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"ncdClientUpdateTitle", "ncdClientUpdateMsg", "langQueryTitle", "langQueryMsg", "opQueryTitle", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"opQueryMsg", "errorTitle", "infoTitle", "warningTitle", "advertTitle", "pollTitle", "authTitle", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"paymentTitle", "registrationTitle", "addressStreet", "addressZip", "addressCity", "addressCountry", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"userName", "password", "pinCode", "email", "cardNumber", "cardExpYear", "cardExpMonth", "cardOwner", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"cardVerificationCode", "cardType", "imei", "msisdn", "pinImage", "useSubscr", // $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$
		"itemVersion", "itemSize", "itemAuthor", "itemYear", "itemAlbum", "itemResolution", "itemLength", "itemFps", "itemPrice", "itemProvider", "itemType", "itemLicenseType", "itemDeveloper" }; // $NON-NLS-15$ $NON-NLS-14$ $NON-NLS-13$ $NON-NLS-12$ $NON-NLS-11$ $NON-NLS-10$ $NON-NLS-9$ $NON-NLS-8$ $NON-NLS-7$ $NON-NLS-6$ $NON-NLS-5$ $NON-NLS-4$ $NON-NLS-3$ $NON-NLS-2$ $NON-NLS-1$

	/**
	 * A value of -1 means the name has no string code, and lookupValue returns null for it.
	 */
	public static final short[] codes = { 128, 129, -1, -1, -1, -1, 352, -1, -1, -1, 378, -1, -1, -1, 103, -1, 356, -1, 357, 354, 355, 363, 348, 359, 351, 358, 360, 381, 413, 102, 111, 412, 295, 297, 159, 98, 97, 96, 99, 101, 100, -1, 278, 297, 383, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public static int getCode(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				// Throws ArrayIndexOutOfBoundsException for names at index 57 or above.
				return codes[i];
			}
		}
		return -1;
	}

	public static int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 *@param name the
	 *            <code>name</code>of the parameter
	 *@return the
	 *         <code>String</code> value corresponding to the parameter name, specified in the
	 *         <code>Strings</code> class
	 */

	public static String lookupValue(String name) {
		if (getCode(name) != -1) {
			return Strings.get(getCode(name));
		} else {
			return null;
		}
	}
}
