import java.util.Date;
import java.util.Vector;

/**
 * A minimal cookie implementation.
 */
public final class Cookie2 {

    private String  name;
    private String  value;
    private Date    expires;
    private String  domain;
    private String  path;

    private boolean attribute;

    private Cookie2() {
        name  = "";
        value = "";
        attribute = false;
    }

    public static Vector parseHeader(String header) {
        if (header == null || header.trim().length() == 0) {
            throw new IllegalArgumentException(
                "Empty header string");
        } else {
            if (!header.endsWith(";")) {
                header = header + ";";
            }

            Vector cookies = new Vector();
            int    start = 0;
            int    end;
            int    comma;
            Cookie2 cookie = new Cookie2();

            while (start < header.length()) {
                end   = header.indexOf(';', start);
                comma = header.indexOf(',', start);

                if (comma == -1 && end == header.length() - 1) {
                    parseToken(cookie, header, start, header.length() - 1);
                    start = header.length();
                } else if (comma != -1 && comma < end) {
                    int equal = header.indexOf('=', comma);

                    if (equal != -1 && comma < equal && equal < end) {
                        parseToken(cookie, header, start, comma);
                        cookies.addElement(cookie);
                        cookie = new Cookie2();
                        start = comma + 1;
                    } else {
                        parseToken(cookie, header, start, end);
                        start = end + 1;
                    }
                } else if (end != -1) {
                    parseToken(cookie, header, start, end);
                    start = end + 1;
                }

                if (start >= header.length()) {
                    cookies.addElement(cookie);
                }
            }

            return cookies;
        }
    }

    private static void parseToken(Cookie2 cookie,
                                   String   header,
                                   int      start,
                                   int      end) {
        if (header != null && start >= 0 && end <= header.length()) {
            String value = header.substring(start, end).trim();
            String name;
            int    equal = value.indexOf("=");
            
            if (equal == -1) {
                name  = value;
                value = "";
            } else {
                name  = value.substring(0, equal);
                value = value.substring(equal + 1);
            }

            if (!cookie.attribute) {
                cookie.name  = name;
                cookie.value = value;
                cookie.attribute = true;
            } else if ("expires".equalsIgnoreCase(name)) {
                cookie.expires = AppStartupTask.parseExpiry(value, false);
            } else if ("max-age".equalsIgnoreCase(name)) {
                cookie.expires = AppStartupTask.dateFromDelta(value);
            } else if ("path".equalsIgnoreCase(name)) {
                cookie.path = value;

                if (cookie.path != null) {
                    cookie.path = cookie.path.trim();
                }
            } else if ("domain".equalsIgnoreCase(name)) {
                cookie.domain = value;

                if (cookie.domain != null) {
                    int port = cookie.domain.indexOf(":");

                    if (port != -1) {
                        cookie.domain = cookie.domain.substring(0, port);
                    }

                    cookie.domain = cookie.domain.toLowerCase().trim();
                }
            }
        } else {
            throw new IllegalArgumentException(
                "HttpCookie.parseNameValue");
        }
    }

    public final String nameValue()
    {
        if (value == null) {
            return null;
        }

        return new StringBuffer().append(name).append("=").append(value).toString();
    }

    public final boolean isExpired()
    {
        if (expires == null) {
            return false;
        }

        if (System.currentTimeMillis() > expires.getTime()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean domainMatches(String url)
    {
        int    start;
          
        try {
            url = url.trim();
            
            if (url.startsWith("http://")) {
                start = "http://".length();
            } else if (url.startsWith("https://")) {
                start = "https://".length();
            } else {
                start = 0;
            }
            
            int    end   = url.indexOf("/", start);
            int    port  = url.indexOf(":", start);
            
            if (end == -1 && port == -1) {
                url = url.substring(start, url.length());
            } else if (port != -1) {
                url = url.substring(start, port);
            } else if (end != -1) {
                url = url.substring(start, end);
            } else {
                url = url.substring(start);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException();
        }

        url = url.toLowerCase();

        if (domain == null || url.equals(domain)
            || (url.endsWith(domain)
                && (domain.startsWith(".")
                    || url.charAt(url.length() - domain.length() - 1) == '.'))) {
            return true;
        } else {
            return false;
        }
    }

    public final String getName()
    {
        return name;
    }

    public final String getValue()
    {
        return value;
    }

    public final boolean equals(Object o)
    {
        try {
            Cookie2 other = (Cookie2)o;
            return other.name.equalsIgnoreCase(this.name);
        } catch (Exception ex) {
            return false;
        }
    }
}
