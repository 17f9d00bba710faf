import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules downloads and installs rest on: what a download becomes, and which version is newer. */
public class DownloadRulesTest {

    private static AppDescriptor2 descriptor(String file, String mime, int validMinutes) {
        AppDescriptor item = new AppDescriptor();
        item.setKey(file);
        DownloadItem download = new DownloadItem("dl.x.0", "demo");
        download.setSource(new Uri("http://localhost/catalog/files/" + file, mime));
        download.setValidMinutes(validMinutes);
        return new RequestFactory(null).createDescriptor(item, download);
    }

    @Test
    public void descriptorIsASuiteOnlyForAJad() {
        AppDescriptor2 suite = descriptor("hello.jad", "text/vnd.sun.j2me.app-descriptor", 60);
        assertTrue(suite.isLoaded());
        assertEquals("text/vnd.sun.j2me.app-descriptor", suite.getName());
        assertEquals("hello.jad", suite.getCopyright());
        AppDescriptor2 picture = descriptor("blue-dot.png", "image/png", 60);
        assertFalse(picture.isLoaded());
        assertEquals("http://localhost/catalog/files/blue-dot.png", picture.getUri());
        assertNull(descriptor("hello.jad", "text/vnd.sun.j2me.app-descriptor", -1));
        // valid for a month (43200 minutes): still valid now
        assertNotNull(descriptor("hello.jad", "text/vnd.sun.j2me.app-descriptor", 43200));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(SuiteInfo.isVersionLower("1.9", "1.10"));
        assertTrue(SuiteInfo.isVersionLower("1.0", "1.0.0"));
        assertFalse(SuiteInfo.isVersionLower("2.0", "1.9.9"));
        assertFalse(SuiteInfo.isVersionLower("1.0.1", "1.0"));
    }
}
