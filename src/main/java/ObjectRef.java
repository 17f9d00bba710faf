/**
 * A resource that has a name, a label and an image.
 */
public interface ObjectRef {
	
	Bitmap getBitmap();
	
	String getName();
	
	String getLabel();
	
}
