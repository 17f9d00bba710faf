/**
 * Subclass of ProtocolException whose constructors pass the superclass a short code of zero.
 */
public final class SimpleTagged extends ProtocolException
{
   public SimpleTagged(int code)
   {
      this(code, null);
   }

   private SimpleTagged(int code, String text)
   {
      super((short)0);
   }
}
