import java.util.Hashtable;

/**
 * The PaymentMethodHandler receives the parsing events of a payment
 * description and passes the payment method, SMS data and URI
 * to its <code>Purchase</code>.
 *
 *
 */
public final class PaymentMethodHandler implements QueryRequest
{

	/** The URI being parsed */
	private ExternalUri uri;

	// == state variables
	private Purchase purchase;

	/**
	 * Constructor that accepts the purchase to be filled in.
	 *
	 * @param p the purchase receiving the parsed data.
	 */
	public PaymentMethodHandler(Purchase p)
	{
		if (p == null)
		{
			throw new IllegalArgumentException("PaymentMethodHandler:PurchaseParsingListener<null>");
		}
		purchase = p;
	}

	public final void onProtocolError(ProtocolException protocolException)
	{
		PaymentMethodHandler.<RuntimeException>rethrow(protocolException);
	}

	// rethrows the checked exception unchanged from a method that does not declare it
	private static <T extends Throwable> void rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	public final void flush()
	{
		// empty
	}

	/**
	 * Closing a "uri" element hands the URI built from its "uri" and "header" elements to the
	 * purchase.
	 */
	public final void sendTo(String name, int currentDepth)
	{
		if (name.equals("uri"))
		{
			purchase.setPaymentProvider(uri);
		}
	}

	public final void sendWithParams(String elementName, int elementDepth, Hashtable attributes, String text)
	{
		if (elementName.equals("payment"))
		{
			purchase.setObjectId((String) attributes.get("method"));
		}
		else if (elementName.equals("sms"))
		{
			purchase.setSmsInfo(((String) attributes.get("number")), (String) attributes.get("message"));
		}
		else if (elementName.equals("uri"))
		{
			uri = new ExternalUri();
			uri.setUri((String) attributes.get("uri"));
			// Hashtable.contains() tests values, not keys, and the result of the comparison below
			// is discarded.
			if (attributes.contains("interactive"))
			{
				((String) attributes.get("interactive")).equals("true");
			}
		}
		else if (elementName.equals("header"))
		{
			// A "header" element is expected after a "uri" element; before one, uri is null and
			// this throws NullPointerException.
			uri.addHeader((String) attributes.get("name"), (String) attributes.get("value"));
		}
	}
}
