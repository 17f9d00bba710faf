/*
 * Fills a purchase response from a stream of tag events: sendWithParams receives each opening tag
 * with its attributes, and sendTo receives each close. The content sink from the parser context
 * serves both as the Purchase being filled and as the store for purchase options and subscription
 * statuses. The information, processed, payment and, outside an option, subscription tags pass
 * later events to a sub-handler held in delegate. For the information, processed and subscription
 * tags, the depth is recorded in delegateLevel, and the delegate is dropped when that tag closes
 * at the same depth. Purchase options are assembled from the purchaseOption, price, paymentMethod
 * and name tags and stored when purchaseOption closes.
 */
import java.util.Hashtable;

public final class PurchaseHandler
		implements QueryRequest
{
	/**
	 * Same object as purchase once the purchase tag has been seen; the cast there requires the
	 * sink to be a Purchase.
	 */
	private ResultSink2 purchaseStore;
	private Purchase purchase;
	private PurchaseOption purchaseOption;
	private NcdResponseParser ncdContext;
	/**
	 * Depth at which the current delegate was created, or -1 when none is recorded.
	 */
	private int delegateLevel = -1;
	private QueryRequest delegate;
	private PaymentMethod paymentMethod;
	/**
	 * Starts as the context namespace; a subscription inside a purchase option replaces it, which
	 * changes the default for later purchaseOption tags that have no namespace attribute.
	 */
	private String namespace;
	
	public PurchaseHandler (final NcdResponseParser handler)
	{
		if (handler == null)
		{
			throw new IllegalArgumentException ("NcdHandler can't be null for PurchaseHandler");
		}
		else
		{
			ncdContext = handler;
			purchaseStore = ncdContext.getContentSink ();
			namespace = handler.getNamespace ();
		}
	}
	
	public final void onProtocolError (final ProtocolException e)
			throws ProtocolException
	{
		if (delegate != null)
		{
			delegate.onProtocolError (e);
		}
		else
		{
			// With no delegate, the checked ProtocolException is rethrown unchanged even though this
			// method does not declare it.
			throw sneakyThrow (e);
		}
	}
	
	public final void sendTo (final String s, final int n)
			throws ProtocolException
	{
		if (delegate != null)
		{
			delegate.sendTo (s, n);
			// Example: information opened at depth 3 sets delegateLevel to 3. Closes at deeper
			// levels are only forwarded; the information close at depth 3 clears the delegate. Any
			// close at that depth resets the level to -1.
			if (delegateLevel == n)
			{
				if (s.equals ("information"))
				{
					delegate = null;
				}
				else
				{
					if (s.equals ("processed"))
					{
						delegate = null;
					}
					else
					{
						if (s.equals ("subscription"))
						{
							delegate = null;
						}
					}
				}
				delegateLevel = -1;
			}
		}
		else
		{
			if (s.equals ("purchaseOption"))
			{
				// The finished option goes to the sink and the field is cleared, so price and
				// paymentMethod tags must arrive between a purchaseOption open and its close.
				purchaseStore.addSource (purchaseOption);
				purchaseOption = null;
			}
			else
			{
				if (s.equals ("paymentMethod"))
				{
					// The payment method is attached on its close, after a name tag may have set
					// its name.
					purchaseOption.addPaymentMethod (paymentMethod);
				}
			}
		}
	}
	
	public final void sendWithParams (final String s, final int n, final Hashtable hashtable, final String s2)
			throws ProtocolException
	{
		if (delegate != null)
		{
			delegate.sendWithParams (s, n, hashtable, s2);
		}
		else
		{
			if (s.equals ("purchase"))
			{
				// Precondition: the content sink must be a Purchase, or this cast throws
				// ClassCastException.
				purchase = (Purchase) purchaseStore;
				// The transactionId attribute is stored through setProductId; a null attribute
				// table skips it.
				if (hashtable != null)
				{
					purchase.setProductId ((String) hashtable.get ("transactionId"));
				}
			}
			else
			{
				if (s.equals ("information"))
				{
					delegateLevel = n;
					// Unlike processed, the information open is not passed on, so the new handler
					// starts with the children.
					delegate = new InformationHandler (purchase, ncdContext);
				}
				else
				{
					if (s.equals ("processed"))
					{
						delegateLevel = n;
						delegate = new PurchaseResponseHandler (purchase, ncdContext);
						delegate.sendWithParams (s, n, hashtable, s2);
					}
					else
					{
						if (s.equals ("purchaseOption"))
						{
							final String id = (String) hashtable.get ("id");
							String s3 = namespace;
							if (hashtable.containsKey ("namespace"))
							{
								s3 = (String) hashtable.get ("namespace");
							}
							// As for download entries, the root namespace is rejected unless the
							// session is primary.
							if (s3.equals ("root") && !ncdContext.getSession ().isPrimary ())
							{
								throw new SimpleTagged (57);
							}
							purchaseOption = new PurchaseOption (id, s3);
							purchaseOption.setUri (ncdContext.getSession ().getUri ());
							if (hashtable.containsKey ("checksum"))
							{
								purchaseOption.setChecksum ((String) hashtable.get ("checksum"));
							}
						}
						else
						{
							if (s.equals ("price"))
							{
								purchaseOption.setPrice ((String) hashtable.get ("priceText"));
							}
							else
							{
								if (s.equals ("payment"))
								{
									// The payment handler gets the open tag and every later event;
									// no depth is recorded for it.
									delegate = new PaymentMethodHandler (purchase);
									delegate.sendWithParams (s, n, hashtable, s2);
								}
								else
								{
									if (s.equals ("paymentMethod"))
									{
										final String s5;
										
										paymentMethod = new PaymentMethod ();
										paymentMethod.setPaymentId ((String) hashtable.get ("id"));
										final PaymentMethod method = paymentMethod;
										// unknown types stay -1
										int type = -1;
										// Matching ignores case, so CreditCard maps to 1. The
										// mapping is sms 0, creditcard 1, direct 2, custom 3, uri
										// 4 and subscription 5. A missing type attribute makes
										// toLowerCase throw NullPointerException.
										if ((s5 = ((String) hashtable.get ("type")).toLowerCase ()).equals ("sms"))
										{
											type = 0;
										}
										else
										{
											if (s5.equals ("creditcard"))
											{
												type = 1;
											}
											else
											{
												if (s5.equals ("direct"))
												{
													type = 2;
												}
												else
												{
													if (s5.equals ("custom"))
													{
														type = 3;
													}
													else
													{
														if (s5.equals ("uri"))
														{
															type = 4;
														}
														else
														{
															if (s5.equals ("subscription"))
															{
																type = 5;
															}
														}
													}
												}
											}
										}
										method.setType (type);
									}
									else
									{
										if (s.equals ("name"))
										{
											if (hashtable.containsKey ("key"))
											{
												final String key = (String) hashtable.get ("key");
												// names and codes are parallel arrays: the index
												// matched in names selects the string code in codes.
												final String [] array = FieldCodeTable.names;
												boolean found = false;
												
												// a known key is replaced by its localized name
												for (int n2 = 0; n2 < array.length; ++n2)
												{
													if (array [n2].equals (key))
													{
														paymentMethod.setPaymentName (Localization.get (FieldCodeTable.codes [n2]));
														found = true;
														break;
													}
												}
												
												if (found)
												{
													return;
												}
											}
											// Reached when there is no key attribute or the key is
											// not in the table; the tag text becomes the name.
											paymentMethod.setPaymentName (s2);
										}
										else
										{
											if (s.equals ("subscription"))
											{
												// Outside a purchase option, subscription is a
												// standalone entity handled by EntityDataHandler at
												// this depth. Inside one, it only sets the option's
												// access locator.
												if (purchaseOption == null)
												{
													delegateLevel = n;
													delegate = new EntityDataHandler (ncdContext);
													delegate.sendWithParams (s, n, hashtable, s2);
												}
												else
												{
													final ItemKey locator = UrlUtil.parseServerUrl ("//" + (String) hashtable.get ("id"));
													if (hashtable.containsKey ("namespace"))
													{
														locator.setNamespace ((String) hashtable.get ("namespace"));
													}
													// A root namespace, whether given or parsed, is
													// replaced by the context namespace, so the check
													// below can fail only when the context namespace
													// itself is root.
													if (locator.getNamespace ().equals ("root"))
													{
														locator.setNamespace (ncdContext.getNamespace ());
													}
													final String s3;
													if ((s3 = locator.getNamespace ()).equals ("root") && !ncdContext.getSession ().isPrimary ())
													{
														throw new SimpleTagged (57);
													}
													namespace = s3;
													if (hashtable.containsKey ("checksum"))
													{
														locator.setLabel ((String) hashtable.get ("checksum"));
													}
													purchaseOption.setAccessInfo (locator);
												}
											}
											else
											{
												if (s.equals ("subscriptionStatus"))
												{
													final ItemKey reference;
													final ItemKey statusLocator;
													final SubscriptionStatus status;
													final boolean b;
													// The status is built even without an id but stored
													// only when subcriptionId is present and non-empty;
													// a missing id is concatenated as the text null.
													if (hashtable.containsKey ("subcriptionId") && !"".equals (hashtable.get ("subcriptionId")))
													{
														b = true;
													}
													else
													{
														b = false;
													}
													reference = UrlUtil.parseServerUrl ("//" + (String) hashtable.get ("subcriptionId"));
													(statusLocator = reference).setExtra (ncdContext.getSession ().getUri ());
													// Missing, empty or root namespaces fall back to the
													// context namespace; no primary-session check is
													// made here.
													if ((statusLocator.getNamespace () == null) || "".equals (statusLocator.getNamespace ()) || "root".equals (statusLocator.getNamespace ()))
													{
														statusLocator.setNamespace (ncdContext.getNamespace ());
													}
													status = new SubscriptionStatus (statusLocator);
													if (hashtable.get ("credits") != null)
													{
														status.setCredits ((String) hashtable.get ("credits"));
													}
													if (hashtable.get ("validityDelay") != null)
													{
														// An unparseable number is ignored and the setter is
														// not called.
														try
														{
															status.setValidityDelay (Long.parseLong ((String) hashtable.get ("validityDelay")));
														}
														catch (NumberFormatException thr)
														{
														}
													}
													if (hashtable.get ("validityDelta") != null)
													{
														try
														{
															status.setValidityDelta (Long.parseLong ((String) hashtable.get ("validityDelta")));
														}
														catch (NumberFormatException thr2)
														{
														}
													}
													// Only the exact lowercase value true sets these
													// flags; any other value leaves them unset.
													if ((hashtable.get ("continuous") != null) && "true".equals (hashtable.get ("continuous")))
													{
														status.setContinuous (true);
													}
													if ((hashtable.get ("cancelled") != null) && "true".equals (hashtable.get ("cancelled")))
													{
														status.setCancelled (true);
													}
													if (hashtable.get ("expiredOn") != null)
													{
														status.setExpiredOn (AppStartupTask.parseDate ((String) hashtable.get ("expiredOn")));
													}
													if (b)
													{
														purchaseStore.addTag (status);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * No state is held back between events, so there is nothing to flush.
	 */
	public final void flush ()
	{
	}
	
	// rethrows a checked exception from a method that does not declare it
	private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T
	{
		// The RuntimeException return type lets callers write throw sneakyThrow(e), so the
		// compiler sees that path end.
		throw (T) thrown;
	}
}
