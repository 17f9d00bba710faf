/*
 * Static string helpers: splitting on a literal separator to take the host out of a URL, strict
 * yes/no parsing, SHA-1 hashing to uppercase hex, and limiting how far one date may lie after
 * another.
 */
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

public final class TextUtils
{
	private static final char [] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	private static String [] split (String value, final String separator)
	{
		int      indexOf;
		String [] strArray;
		if (value == null)
		{
			strArray = null;
		}
		else
		{
			if (value.equals (separator))
			{
				strArray = new String [] {};
			}
			else
			{
				final Vector vector;
				for (vector = new Vector (), indexOf = value.indexOf (separator); indexOf >= 0; value = value.substring (indexOf + separator.length ()),
				indexOf = value.indexOf (separator))
				{
					vector.addElement (value.substring (0, indexOf));
				}
				
				vector.addElement (value);
				final int i;
				strArray = new String [i = vector.size ()];
				vector.copyInto (strArray);
			}
		}
		return strArray;
	}
	
	public static String extractHost (final String url)
	{
		String string = null;
		if (url != null)
		{
			if (url.indexOf ("//") > 0)
			{
				string = split (url, "/") [2];
			}
			if (string != null)
			{
				if (string.indexOf (":") > 0)
				{
					string = split (string, ":") [0];
				}
			}
		}
		return string;
	}
	
	/**
	 * Accepts only yes or no, ignoring case; anything else, including true and false, throws
	 * IllegalArgumentException, and a null string throws NullPointerException.
	 */
	public static boolean parseBoolean (final String string)
	{
		IllegalArgumentException illegalArgumentException;
		if (string.equalsIgnoreCase ("yes"))
		{
			return true;
		}
		if (string.equalsIgnoreCase ("no"))
		{
			return false;
		}
		
		illegalArgumentException = new IllegalArgumentException (new StringBuffer ().append ("Unparseable boolean value: ").append (string).toString ());
		
		throw illegalArgumentException;
	}
	
	public static String sha1Hex (final String string)
			throws DigestException, NoSuchAlgorithmException
	{
		byte [] decrypted;
		MessageDigest    sha;
		if (null == string)
		{
			throw new IllegalArgumentException ("Null string");
		}
		sha = MessageDigest.getInstance ("SHA-1");
		// The bytes come from the platform default charset, so the digest of non-ASCII text
		// depends on that charset.
		final byte [] bytes = string.getBytes ();
		decrypted = new byte [20];
		sha.reset ();
		sha.update (bytes, 0, bytes.length);
		// SHA-1 produces 20 bytes, which fill the buffer exactly and give 40 hex characters.
		sha.digest (decrypted, 0, 20);
		return toHex (decrypted);
	}
	
	private static String toHex (final byte [] decrypted)
	{
		final StringBuffer stringBuffer;
		stringBuffer = new StringBuffer ();
		for (int i = 0; i < decrypted.length; i++)
		{
			// Masking works on the byte promoted to int, so negative bytes still give two digits;
			// for example, byte -1 gives FF.
			stringBuffer.append (HEX_DIGITS [(0xf0 & decrypted [i]) >> 4]);
			stringBuffer.append (HEX_DIGITS [0xf & decrypted [i]]);
		}
		return stringBuffer.toString ();
	}
	
	/**
	 * Returns d2 when it lies between 1 and Integer.MAX_VALUE milliseconds after d1. Earlier or
	 * equal dates become d1 plus 1 ms, and later ones become d1 plus 2147483647 ms, about 24.8
	 * days.
	 */
	public static Date clampDate (final Date d1, final Date d2)
	{
		Date date;
		final long l;
		if ((l = d2.getTime () - d1.getTime ()) < 1)
		{
			date = new Date (d1.getTime () + 1);
		}
		else
		{
			if (l > 0x7fffffff)
			{
				date = new Date (d1.getTime () + 0x7fffffff);
			}
			else
			{
				date = d2;
			}
		}
		return date;
	}
}
