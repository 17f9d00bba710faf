/*
 * Stand-in for JSR-211's invocation: a link handed to the program (see Registry).
 */
package javax.microedition.content;

import java.io.IOException;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class Invocation {
    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public Connection open(boolean timeouts) throws IOException {
        return Connector.open(url, Connector.READ, timeouts);
    }
}
