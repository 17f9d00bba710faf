/** Interface for classes capable of providing a local file that can be handled
 */
public interface FileSource extends PreviewCallback {
}
