/*
 * Receives parsed purchase-response events and builds a SelectionItem, which goes to the Purchase
 * listener when the processed event arrives. sendWithParams fills the result from event
 * attributes: resultCode becomes the selected index and namespace becomes the title. Other
 * attributes it looks up are read and discarded.
 */
import java.util.Hashtable;

public final class PurchaseResponseHandler implements QueryRequest {
  private NcdResponseParser session;
  private SelectionItem result;
  private Purchase listener;

  public PurchaseResponseHandler( Purchase a_listener, NcdResponseParser a_ps ) {
    if( a_listener == null )
      throw new IllegalArgumentException( "PurchaseProcessedHandler:PurchaseParsingListener<null>" );
    listener = a_listener;
    result = new SelectionItem();
    session = a_ps;
  }

  // protocol errors are passed on unchanged
  public final void onProtocolError( ProtocolException pe ) {
    throw sneakyThrow( pe );
  }

  public final void flush() {
  }

  public final void sendTo( String a_go, int buildingId ) {
    // The listener is notified once for each processed event, with whatever result has been
    // gathered so far.
    if( a_go.equals( "processed" ) )
      listener.onPurchaseProcessed( result );
  }

  public final void sendWithParams( String purpose, int a_regType, Hashtable a_ctx, String a_action ) throws SimpleTagged {
    if( purpose.equals( "processed" ) ) {
      if( ( a_ctx != null ) && a_ctx.containsKey( "resultCode" ) ) {
        // A resultCode that is not a decimal integer makes parseInt throw NumberFormatException.
        result.setSelectedIndex( Integer.parseInt( ( String )a_ctx.get( "resultCode" ) ) );
      }
    } else if( purpose.equals( "purchasedItem" ) ) {
      a_ctx.get( "ticket" );
    } else if( purpose.equals( "entityVariant" ) ) {
      a_ctx.get( "variantUri" );
      if( a_ctx.get( "checksum" ) != null ) {
        a_ctx.get( "checksum" );
      }
    } else if( purpose.equals( "purchaseOption" ) ) {
      a_ctx.get( "id" );
      if( a_ctx.get( "namespace" ) != null ) {
        result.setTitle( ( String )a_ctx.get( "namespace" ) );
        // A root namespace is refused with SimpleTagged(57) when the parser's session is not
        // primary.
        if( result.getTitle().equals( "root" ) && !session.getSession().isPrimary() )
          throw new SimpleTagged( 57 );
      }
      if( a_ctx.get( "checksum" ) != null ) {
        a_ctx.get( "checksum" );
      }
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, leave a method that declares no
   * checked exceptions. The RuntimeException return type only lets callers write throw before the
   * call.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    throw ( T )thrown;
  }
}
