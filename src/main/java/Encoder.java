import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.microedition.lcdui.Font;

/**
 * Text and encoding helpers: URL and Base64 coding, MD5 digests, XML escaping, text fitting and
 * checks for what the device offers.
 */
public final class Encoder {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String HEX = "0123456789abcdef";
    private static final String ELLIPSIS = "...";

    private Encoder() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Digits only, with an optional leading '+'.
     */
    public static boolean isValidNumber(String s) {
        if (isEmpty(s)) {
            return false;
        }
        int start = s.charAt(0) == '+' ? 1 : 0;
        if (start == s.length()) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public static String normalize(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * A value entered in a form, without surrounding blanks.
     */
    public static String encodeText(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Cuts the text to at most max characters, the last three being "..." when it is cut.
     */
    public static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return max <= ELLIPSIS.length() ? s.substring(0, max) : s.substring(0, max - ELLIPSIS.length()) + ELLIPSIS;
    }

    public static String encode(String s, int max) {
        return truncate(s, max);
    }

    public static String format(String s, int max) {
        return truncate(s, max);
    }

    /**
     * Cuts the text so that it fits width pixels in the font, ending with "..." when it is cut.
     */
    public static String truncate(String s, Font font, int width) {
        if (s == null || font.stringWidth(s) <= width) {
            return s;
        }
        int end = s.length();
        int ellipsis = font.stringWidth(ELLIPSIS);
        while (end > 0 && font.substringWidth(s, 0, end) + ellipsis > width) {
            end--;
        }
        return s.substring(0, end) + ELLIPSIS;
    }

    public static String fitToWidth(String s, Font font, int width) {
        return truncate(s, font, width);
    }

    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * URL-encodes the text as UTF-8.
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    public static String decode(String s) {
        return decode(s, "UTF-8");
    }

    /**
     * URL-decodes the text; bytes are read in the given encoding. Malformed escapes are kept.
     */
    public static String decode(String s, String encoding) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write((Character.digit(s.charAt(i + 1), 16) << 4) | Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                byte[] b;
                try {
                    b = String.valueOf(c).getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    b = String.valueOf(c).getBytes();
                }
                out.write(b, 0, b.length);
            }
        }
        try {
            return new String(out.toByteArray(), encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    public static String encodeBase64(String s) {
        try {
            return encode(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return encode(s.getBytes());
        }
    }

    /**
     * Base64 of the bytes.
     */
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(BASE64.charAt((n >> 18) & 63)).append(BASE64.charAt((n >> 12) & 63));
            sb.append(i + 1 < data.length ? BASE64.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /**
     * Bytes of a Base64 text; characters outside the alphabet are skipped.
     */
    public static byte[] decodeBase64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = BASE64.indexOf(s.charAt(i));
            if (v < 0) {
                continue;
            }
            n = (n << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /**
     * MD5 of the text's UTF-8 bytes, in lower-case hex (as HTTP digest authentication wants).
     */
    public static String hashHex(String s) {
        byte[] d;
        try {
            d = digest(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            d = digest(s.getBytes());
        }
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < d.length; i++) {
            sb.append(HEX.charAt((d[i] >> 4) & 15)).append(HEX.charAt(d[i] & 15));
        }
        return sb.toString();
    }

    /**
     * MD5 digest of the bytes.
     */
    public static byte[] digest(byte[] message) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(message, 0, message.length);
            byte[] out = new byte[16];
            md5.digest(out, 0, out.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * A system property, else the MIDlet's application property of that name.
     */
    public static String getProperty(String name) {
        String value = System.getProperty(name);
        if (value == null && Settings.getMidlet() != null) {
            value = Settings.getMidlet().getAppProperty(name);
        }
        return value;
    }

    /**
     * Whether a key to verify signed answers is there: stored from an earlier configuration, or
     * shipped with the program.
     */
    public static boolean hasStoredKey() {
        try {
            if (StoreManager.getInstance().listStores().contains("CDBKEY")) {
                return true;
            }
        } catch (Exception e) {
            // No stored key
        }
        return Encoder.class.getResourceAsStream("/resource/publicKeyForXml.dat") != null;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The phone's own installer is there.
     */
    public static boolean isAvailable() {
        return hasClass("com.nokia.mid.impl.jms.core.Installer");
    }

    /**
     * On the phone's own platform each connection is closed after its exchange.
     */
    public static boolean isEnabled() {
        return isAvailable();
    }

    /**
     * The phone's own file system, which knows the MIME types of files, is there.
     */
    public static boolean isSupported() {
        return hasClass("com.nokia.mid.impl.jms.file.FileSystem");
    }

    /**
     * Images can be made through the device's direct graphics.
     */
    public static boolean useDirect() {
        return hasClass("com.nokia.mid.ui.DirectUtils");
    }
}
