/**
 * A resource that has a name, a detail line and an image.
 */
public interface ObjectRef {
	
	Bitmap getIcon();
	
	String getName();
	
	String getDetail();
	
}
