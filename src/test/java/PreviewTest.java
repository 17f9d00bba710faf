import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** An image's preview: downloaded from the catalog and opened in the preview screen. */
public class PreviewTest {

    @Test
    public void previewOpensWithTheDownloadedPicture() throws Exception {
        Phone phone = Phone.start().toRoot();
        phone.press(InstallTest.openFolder(phone, 1), "#299");
        MediaPreview preview = (MediaPreview) phone.waitFor("MediaPreview");
        Field data = MediaPreview.class.getDeclaredField("data");
        data.setAccessible(true);
        assertEquals("\u0089PNG", new String((byte[]) data.get(preview), 0, 4, "ISO-8859-1"));
    }
}
