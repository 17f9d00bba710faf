/**
 * An element that writes itself into an ad server request.
 */
public interface ResultListener {

    void onResult(XmlWriter writer);
}
