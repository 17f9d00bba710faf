/*
 * Stand-in for JSR-211 (content handler API), which no registry serves: see Registry.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
