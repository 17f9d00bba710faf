import java.io.IOException;

/** A class for storing a point in a resolution independent form */
public final class DoublePoint implements Persistable2 {
	
	// values of the axies
	private double x;
	private double y;
	
	/** A constructor for persist */
	public DoublePoint() {		
	}
	
	/** A constructor for placing the point in the given location
	 * @param x the coordinate on the x-axis
	 * @param y the coordinate on the y-axis
	 */
	public DoublePoint(double x, double y) {
		this.x = x;	// coordinate on the x-axis
		this.y = y;	// coordinate on the y-axis
	}
	
	// Methods implementing Persistable2
	
	public final int getType() { return 28; }
	
	/**
	 * Writes the type id before the coordinates, but readFields reads only the two doubles. The
	 * caller is expected to have consumed the id already.
	 */
	public final void writeFields(DataWriter out) throws IOException {
		out.writeInt(getType());
		out.writeDouble(x);
		out.writeDouble(y);
	}
	
	public final void readFields(DataReader in) throws IOException {
		x = in.readDouble();
		y = in.readDouble();		
	}
}
