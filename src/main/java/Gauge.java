/**
 * Implemented by widgets that support a range of values.
 */
public abstract class Gauge extends Widget {
   /**
    * Sets a range of values for the <code>Gauge</code>.
    */
   public abstract void setRange(int value, int max);

   /**
    * Sets all the values for the <code>Gauge</code>.
    */
   public abstract void setValues(int value, int min, int max);

   /**
    * Returns the value of the gauge.
    */
   public abstract int getValue();

   /**
    * Returns the maximum value for the gauge.
    */
   public abstract int getMaximum();

   /**
    * Returns the minimum value for the gauge.
    */
   public abstract int getMinimum();

   /**
    * Returns the bash width
    */
   public abstract int getBarWidth();
}
