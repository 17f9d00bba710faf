/*
 * Wraps a descriptor that setJadFile must supply before most instance calls, and looks up the
 * installed suite with the same vendor and name. Instance methods compare the descriptor with that
 * suite by version, signer and Nokia-Update attribute. They also build localized description text
 * and map install result codes to messages. Static helpers parse dotted versions and build
 * comma-separated suite records. Other helpers POST install status codes to notify URLs found in
 * the descriptor or returned by FileUtils.getNotifyUrl.
 */
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Collects information about a MIDlet suite or JAD file.
 */
public final class SuiteInfo {

	// Data
	private JADFile jadFile;
	/**
	 * Filled on demand by getSuite. A failed lookup leaves it null, so the registry is queried
	 * again on the next call.
	 */
	private MIDletSuite suite;

	// Constructor
	public SuiteInfo() {
		this.jadFile = null;
		this.suite = null;
	}

	// Accessors

	public final void setJadFile(final JADFile jadFile) {
		// The constructor leaves jadFile null, and many methods here dereference it unchecked, so
		// a real descriptor must be set first.
		if (jadFile == null)
			throw new IllegalArgumentException("JADFile can't be null");
		this.jadFile = jadFile;
	}

	/**
	 * @return name and icon pairs for each MIDlet of each conflicting suite
	 */
	public final Vector getConflictingNames() {

		// Entries alternate between a MIDlet name and the icon of its suite, so callers must read
		// the vector in pairs. A suite with three MIDlets adds six elements.
		Vector conflictedSuiteNames = new Vector();
		final MIDletSuite[] conflictIds = this.jadFile.getConflictingMIDlets();

		for (int c = 0; conflictIds != null && c < conflictIds.length; c++) {
			MIDletSuite conflictingProfile = conflictIds[c];
			String names[] = conflictingProfile.getMIDletNames();
			for (int n = 0; names != null && n < names.length; n++) {
				conflictedSuiteNames.addElement(names[n]);
				conflictedSuiteNames.addElement(conflictingProfile.getIcon());
			}
		}

		return conflictedSuiteNames;
	}

	public final MIDletSuite getSuite() {
		if (this.suite == null) {
			// The search key is the descriptor's MIDlet-Vendor and MIDlet-Name attributes, so the
			// result depends on which descriptor is currently set.
			this.suite = MIDletRegistry
					.getMIDletRegistry()
					.findMIDletSuite(
							this.jadFile.getProperty("MIDlet-Vendor"),
							this.jadFile.getProperty("MIDlet-Name"));
		}
		return this.suite;
	}

	// Information Builder Section
	public final String getDescription() {
		return describeJad(this.jadFile);
	}

	public static String describeJad(final JADFile jadFile) {
		String descriptor = "";
		String midletVersion = "";
		String midletDescription = "";
		String vendor = "";
		String size = "";
		String midletType = "";

		final String miletName = FileUtils.getMidletName(jadFile, null);

		// Jar size is shown in whole kilobytes by integer division, so 5000 bytes gives 4. A
		// missing attribute uses string 204 instead, and a non-numeric value throws
		// NumberFormatException.
		if (jadFile.getProperty("MIDlet-Jar-Size") == null) {
			size = Strings.get(204);
		} else {
			size = String
					.valueOf(Integer.parseInt(jadFile
							.getProperty("MIDlet-Jar-Size")) / 1024);
		}

		midletVersion = jadFile.getProperty("MIDlet-Version");
		if (jadFile.getProperty("MIDlet-Description") == null) {
			midletDescription = Strings.get(204);
		} else {
			midletDescription = jadFile.getProperty("MIDlet-Description");
		}
		vendor = jadFile.getProperty("MIDlet-Vendor");
		// Type 2 selects string 200 and any other type string 199. The same type test below
		// decides whether the signer line is appended.
		if (jadFile.getMIDletType() == 2) {
			midletType = Strings.get(200);
		} else {
			midletType = Strings.get(199);
		}

		// The six values fill format 206 in this order, so reordering the array changes which
		// value lands in which placeholder.
		descriptor = Strings.format(206, new String[] { miletName, size,
				midletVersion, midletDescription, vendor, midletType });

		if (jadFile.getMIDletType() == 2) {
			String signedBy;
			// A type 2 descriptor with no signer organisation shows string 204 in place of the
			// signer.
			if (jadFile.getSignerOrg() != null) {
				signedBy = jadFile.getSignerOrg();
			} else {
				signedBy = Strings.get(204);
			}
			String info = Strings.format(205, new String[] { signedBy });

			descriptor += info;
		}
		return descriptor;
	}

	/**
	 * True when the signers match and the update attributes differ; an IllegalArgumentException
	 * from reading the installed JAD is treated as false.
	 */
	public final boolean isUpdateAvailable() {

		final MIDletSuite midletSuite = getSuite();
		if (midletSuite == null)
			return false;

		boolean result = false;
		try {
			// The installed suite's own descriptor is read from its stored path, so its signer and
			// update attribute can be compared with the new descriptor.
			JADFile suiteJadFile = new JADFile(midletSuite.getJADFilePath());
			suiteJadFile.validate();
			String oldJadSigner = suiteJadFile.getSignerOrg();
			// Missing values become empty strings so that equals never sees null. Two absent
			// attributes therefore count as equal.
			if (oldJadSigner == null)
				oldJadSigner = "";
			String newJadSigner = jadFile.getSignerOrg();
			if (newJadSigner == null)
				newJadSigner = "";

			String oldJadUpdate = suiteJadFile.getProperty("Nokia-Update");
			if (oldJadUpdate == null)
				oldJadUpdate = "";
			String newJadUpdate = jadFile.getProperty("Nokia-Update");
			if (newJadUpdate == null)
				newJadUpdate = "";

			// Differing signers always give false. Example: same signer, old update empty and new
			// update set gives true.
			if (oldJadSigner.equals(newJadSigner)) {
				if (oldJadUpdate.equals(newJadUpdate)) {
					result = false;
				} else {
					result = true;
				}
			}
		} catch (IllegalArgumentException ex) {
			result = false;
		}
		return result;
	}

	public final String getSuiteField(final int field, boolean existingSuite) {
		if (existingSuite) {
			final MIDletSuite midletSuite = getSuite();
			if (midletSuite == null)
				return "";

			// Field 2 yields the registry location of the suite, and any other field yields its
			// MIDlet-Version. A missing suite, or existingSuite false, yields an empty string.
			if (field == 2) {
				MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
				String result = registry.getMIDletLocation(
						midletSuite.getMIDletId());
				return result;
			} else if (midletSuite != null) {
				return midletSuite.getJADProperty("MIDlet-Version");
			}
		}
		return "";
	}

	public static String buildSuiteRecord(int suiteId, String vendor,
			String midletSuiteName, String version) {

		// Layout is id,name,vendor,version, with the name before the vendor although the
		// parameters list vendor first. buildSuiteRecord(7, "V", "N", "1.0") gives "7,N,V,1.0".
		StringBuffer rec = new StringBuffer();
		rec.append("");
		rec.append(suiteId);
		rec.append(",");
		rec.append(midletSuiteName);
		rec.append(",");
		rec.append(vendor);
		rec.append(",");
		rec.append(version);

		return rec.toString();
	}

	public static String getRecordForJad(JADFile jadFile) {
		MIDletRegistry reg = MIDletRegistry.getMIDletRegistry();
		// Yields null when no installed suite matches the descriptor's vendor and name, through
		// the null check in getSuiteRecord.
		return getSuiteRecord(reg.findMIDletSuite(jadFile
				.getProperty("MIDlet-Vendor"), jadFile
				.getProperty("MIDlet-Name")));
	}

	public static String getSuiteRecord(final MIDletSuite midletSuite) {
		if (midletSuite == null)
			return null;
		else
			return buildSuiteRecord(midletSuite.getMIDletId(), midletSuite
					.getJADProperty("MIDlet-Vendor"), midletSuite
					.getJADProperty("MIDlet-Name"), midletSuite
					.getJADProperty("MIDlet-Version"));

	}

	/**
	 * Splits on dots, trimming each piece, and non-numeric pieces become 0. " 1. 2.x" gives [1, 2,
	 * 0] and "1.." gives [1, 0]. A trailing single dot adds nothing, so "1." gives [1]. A blank
	 * string gives [0].
	 */
	private static int[] parseVersion(String ver) {
		Vector verBytes = new Vector();

		int idx = 0;
		while (ver.trim().length() != 0) {
			ver = ver.trim();
			if (".".equals(ver)) {
				verBytes.addElement(new Integer(0));
				break;
			}
			int idx2 = ver.indexOf('.');
			if (idx2 == -1) {
				int i = 0;
				try {
					i = Integer.parseInt(ver);
				} catch (Exception e) {
				}
				verBytes.addElement(new Integer(i));
				ver = "";
				continue;
			}
			String str = ver.substring(0, idx2);
			try {
				idx = Integer.parseInt(str);
			} catch (Exception e) {
				idx = 0;
			}
			ver = ver.substring(idx2 + 1);
			verBytes.addElement(new Integer(idx));
		}

		if (verBytes.isEmpty()) {
			return new int[] { 0 };
		}

		int res[] = new int[verBytes.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ((Integer) verBytes.elementAt(i)).intValue();
		}
		return res;
	}

	/**
	 * Returns true if the first version is lower than or equal to the second.
	 */
	public static boolean isVersionLower(String ver1, String ver2) {
		if (ver1 == null || ver2 == null) {
			throw new IllegalArgumentException();
		}

		// parse by bytes
		int[] bytes1 = parseVersion(ver1);
		int[] bytes2 = parseVersion(ver2);

		// The shorter version is padded with zeros, so "1.0" against "1.0.0" compares equal and
		// returns true. "1.2" against "1.10" returns true because 2 < 10.
		int maxLen = Math.max(bytes1.length, bytes2.length);
		for (int i = 0; i < maxLen; i++) {
			int b1 = 0, b2 = 0;
			if (i < bytes1.length)
				b1 = bytes1[i];
			if (i < bytes2.length)
				b2 = bytes2[i];
			if (b1 < b2)
				return true;
			else if (b1 > b2)
				return false;
		}
		// versions are equal
		return true;
	}

	public final boolean isJadValid() {
		// True only when validate succeeds and the error code is at least 1 or exactly -301. In
		// that case getAllProperties is called before returning.
		if (this.jadFile.validate()
				&& (this.jadFile.getErrorCode() >= 1 || this.jadFile
						.getErrorCode() == -301))
			this.jadFile.getAllProperties();
		else
			return false;
		return true;
	}

	public final boolean hasNameAndVendor() {
		String midletNode = this.jadFile.getProperty("MIDlet-Name");
		String midletVendor = this.jadFile.getProperty("MIDlet-Vendor");
		// An empty string is rejected the same way as a missing attribute.
		if ((midletNode == null) || "".equals(midletNode)
				|| (midletVendor == null) || "".equals(midletVendor))
			return false;
		else
			return true;
	}

	public final boolean isMidp2Jad() {
		if (this.jadFile.getMIDletType() == 2)
			return true;
		else
			return false;
	}

	public final boolean isMidp2Suite() {
		MIDletSuite midletSuite = getSuite();
		if (midletSuite != null)
			if (midletSuite.getMIDletType() == 2)
				return true;
			else
				return false;
		else
			return false;
	}

	public final boolean isVersionCurrent() {

		// True when the descriptor's version is lower than or equal to the installed one, such as
		// 1.0 against installed 1.2. It is false when either version or the installed suite is
		// missing.
		final String jadVer = this.jadFile.getProperty("MIDlet-Version");
		String midletRegVer = null;

		MIDletSuite midletSuite = getSuite();
		if (midletSuite != null)
			midletRegVer = midletSuite.getJADProperty("MIDlet-Version");

		// return false, if versions cannot be compared
		if (jadVer == null || midletRegVer == null)
			return false;

		// return true if the installed version is newer or equal
		if (isVersionLower(jadVer, midletRegVer))
			return true;

		return false;
	}

	public final boolean isVersionDiffers() {
		// True only when the descriptor's version is strictly greater than the installed one, such
		// as 2.0 against 1.9. Equal versions or a missing version give false.
		final String jadVer = this.jadFile.getProperty("MIDlet-Version");
		String midletRegVer = null;

		MIDletSuite midletSuite = getSuite();
		if (midletSuite != null)
			midletRegVer = midletSuite.getJADProperty("MIDlet-Version");

		// return false, if versions cannot be compared
		if (jadVer == null || midletRegVer == null)
			return false;

		// return true if the installed version is older
		if (!isVersionLower(jadVer, midletRegVer))
			return true;

		return false;
	}

	/**
	 * Returns true if the descriptor's type marks DRM content.
	 */
	public static boolean isDrmContent(AppDescriptor2 desc) {
		String type = desc.getName();

		// The descriptor name is searched for DRM MIME type substrings. The drm.message type
		// counts only while FileUtils.isForceBrowserDrm((short) 10) returns true, but the other
		// three types always count.
		if (FileUtils.isForceBrowserDrm((short) 10)
				&& type != null
				&& type.indexOf("application/vnd.oma.drm.message") != -1) {
			// DRM YES
			return true;
		} else if (type != null
				&& (type.indexOf("application/vnd.oma.drm.content") != -1
						|| type.indexOf("application/vnd.oma.drm.rights") != -1 || type
						.indexOf("application/vnd.ms-wmdrm") != -1)) {
			// DRM YES
			return true;
		} else {
			// DRM NO
			return false;
		}
	}

	public final String getErrorMessage(int result) {
		// Codes not handled in the switch, including -300 and -180, keep string 213. Code -301
		// fills format 202 with each conflicting suite name on its own line.
		String message = Strings.get(213);
		switch (result) {
		case -301:
			String conflicts = "";
			if (this.jadFile != null) {
				final MIDletSuite[] conflictingSuites = this.jadFile
						.getConflictingMIDlets();
				for (int c = 0; conflictingSuites != null
						&& c < conflictingSuites.length; c++) {
					MIDletSuite conflictingSuite = conflictingSuites[c];
					conflicts += (conflictingSuite.getName() + "\n");
				}
			}
			message = Strings.format(202, new String[] { conflicts });
			break;
		case -281:
		case -280:
			message = Strings.get(220);
			break;
		case -271:
		case -270:
		case -269:
		case -268:
		case -267:
		case -266:
		case -265:
		case -263:
		case -262:
		case -261:
		case -260:
			message = Strings.get(220);
			break;
		case -240:
			message = Strings.get(135);
			break;
		case -221:
		case -220:
			message = Strings.get(134);
			break;
		case -201:
			message = Strings.get(214);
			break;
		case -160:
			message = Strings.get(136);
			break;
		case -140:
		case -123:
			message = Strings.get(180);
			break;
		case -120:
			message = Strings.get(198);
			break;
		case -102:
			message = Strings.get(211);
			break;
		case -101:
		case -100:
			message = Strings.get(176);
			break;
		default:
			break;
		}
		return message;
	}

	public static int getErrorMessageId(int result) {
		// Codes not listed keep 906, the same id that -201 and -200 receive.
		int id = 906;
		switch (result) {
		case -301:
		case -300:
			id = 911;
			break;
		case -281:
		case -280:
			id = 910;
			break;
		case -271:
		case -270:
		case -269:
		case -268:
		case -267:
		case -266:
		case -265:
		case -263:
		case -262:
		case -261:
		case -260:
			id = 909;
			break;
		case -240:
			id = 908;
			break;
		case -221:
		case -220:
			id = 907;
			break;
		case -201:
		case -200:
			id = 906;
			break;
		case -180:
			id = 905;
			break;
		case -160:
			id = 904;
			break;
		case -140:
		case -123:
			id = 903;
			break;
		case -120:
			id = 902;
			break;
		case -102:
		case -101:
		case -100:
			id = 901;
			break;
		}
		return id;
	}
	
	public static int notifyInstall(final AppDescriptor2 midletDescriptor2, final int installResult) {
		String homepage = midletDescriptor2.getHomepage();
		// Without a homepage, the raw descriptor text is scanned for the notify attributes. An
		// Oma-Drm-Delivery-Notify value, when present, replaces a MIDlet-Install-Notify value
		// found before it.
		if ((homepage == null) || (homepage.equals(""))) {
			byte[] rawDescriptor = midletDescriptor2.getData();
			if (rawDescriptor != null) {
				String descriptor = new String(rawDescriptor);

				String query = "MIDlet-Install-Notify:";
				int index;
				index = descriptor.indexOf(query);
				if (index != -1) {
					homepage = descriptor.substring(
							index + query.length()).trim();
					// The value runs up to the first CRLF, or to the end of the descriptor when
					// none follows.
					if (homepage.indexOf("\r\n") != -1) {
						homepage = homepage.substring(0, 
								homepage.indexOf("\r\n")).trim();
					}
				}
				
				query = "Oma-Drm-Delivery-Notify:";
				index = descriptor.indexOf(query);
				if (index != -1) {
					homepage = descriptor.substring(
							index + query.length()).trim();
					if (homepage.indexOf("\r\n") != -1) {
						homepage = homepage.substring(0, 
									homepage.indexOf("\r\n")).trim();
					}
				}
			}
		}
		
		// A string without a colon has no scheme to open. No request is made, 404 is returned, and
		// delivery URLs are not notified.
		if (homepage == null || "".equals(homepage) || homepage.indexOf(":") == -1) {
			return 404;
		}
		
		HttpConnection httpConnection=null;
		OutputStream outputStream = null;
		// Stays 404 when opening, writing or reading the response throws, since those exceptions
		// are swallowed. The body is the install result as decimal text, so -1 is sent as the
		// bytes of "-1".
		int respCode = 404;
		try {
			httpConnection = (HttpConnection) Connector.open(homepage);
			httpConnection.setRequestMethod(HttpConnection.POST);
			AppStartupTask.addRequestHeaders(httpConnection);
		    outputStream = httpConnection.openOutputStream();
			outputStream.write(String.valueOf(installResult).getBytes());
			respCode = httpConnection.getResponseCode();
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		} finally {
			StreamUtils.closeQuietly(outputStream);
			StreamUtils.closeQuietly(httpConnection);
		}
		try {
			// Runs after every request attempt whatever its outcome. Any exception is ignored so
			// that respCode is still returned.
			notifyDeliveryUrls(null);
		} catch (Exception e) {
		}
		return respCode;
	}
	
	public static void notifyDeliveryUrls(String url) {
		String drmHomepage = url;
		HttpConnection httpConnection = null;
		OutputStream os = null;
		try {
			if (drmHomepage == null)
				drmHomepage = FileUtils.getNotifyUrl();
		
			// Posts the body 912 to each URL in turn while the current URL contains a colon.
			// Network and security exceptions on one URL do not stop the loop.
			while ((drmHomepage != null) && (drmHomepage.indexOf(":") != -1)) {
				try {
					httpConnection = (HttpConnection) Connector
							.open(drmHomepage);
					httpConnection.setRequestMethod(HttpConnection.POST);
					AppStartupTask.addRequestHeaders(httpConnection);
					os = httpConnection.openOutputStream();
					os.write("912".getBytes());
					httpConnection.getResponseCode();
				} catch (IllegalArgumentException e) {
				} catch (ConnectionNotFoundException e) {
				} catch (IOException e) {
				} catch (SecurityException e) {
				} finally {
					StreamUtils.closeQuietly(os);
					StreamUtils.closeQuietly(httpConnection);
				}
				// The next URL always comes from FileUtils.getNotifyUrl, even when a url argument
				// supplied the first one.
				drmHomepage = FileUtils.getNotifyUrl();
			}
		} catch (Error e) {
			// Ignore
		}
	}
	
	public static boolean isSuiteActive(String suiteId) {
		if (suiteId == null || "".equals(suiteId)) {
			return false;
		}
		int id = 0;
		
		// A string with a comma is treated as a suite record and decoded by
		// SuiteInstaller.parseCode. Otherwise it must be a plain integer, or the method returns
		// false.
		if (suiteId.indexOf(',') != -1) {
			id = SuiteInstaller.parseCode(suiteId);
		} else {
			try {
				id = Integer.parseInt(suiteId);
			} catch (NumberFormatException e) {
				// invalid argument string
				return false;
			}
		}
		
		MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
		int result = registry.getMIDletStatus(id);
		// Only statuses 1 and 3 count as active. Every other status, listed or not, yields false.
		switch (result) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
			return false;
		case 1:
		case 3:
			// suite is active
			return true;
		}
		return false;
	}
}
