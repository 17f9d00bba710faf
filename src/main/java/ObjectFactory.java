import javax.microedition.midlet.MIDlet;

/**
 * Factory for analytics sessions and analytics data objects.
 */
public final class ObjectFactory extends ServiceFactory {
  
  /**
   * Ends the current <code>AnalyticsClient</code> session, if any, and starts
   * a new one.
   * @param publisherId
   *          publisher identifier
   * @param publicationId
   *          publication identifier
   * @param instance
   *          the running MIDlet
   * @param key
   *          device registry passed to the client
   * @return a new <code>AnalyticsClient</code> instance, or <code>null</code>
   *         if no IMEI is available
   */
  public final AnalyticsClient createSession(final String publisherId, final String publicationId, final MIDlet instance, final DeviceRegistry key) {

    // No session is created when the device has no IMEI.
    if (AdProfile.getImei() == null) {
      return null;
    }

    AnalyticsClient cl = null;

    // Ends any existing session first; failing to get an existing one is ignored.
    try {
      cl = AnalyticsClient.getInstance();
      cl.endSession(true);
    } catch (AppException e) {
    }

    cl = AnalyticsClient.initialize(instance, key);
    cl.startSession(publisherId, publicationId);

    return cl;
  }
  
  /**
   * Creates an instance of <code>AdFetchRequest</code> object.
   * @param typeCode
   *          code of object to create
   * @return new object instance
   */
  public final Base createProtocolItem(final int typeCode) {
    
    // typeCode is not used; this always returns a new AdFetchRequest.
    AdFetchRequest probe = null;

    probe = new AdFetchRequest();
   
    return probe;
  }

  /**
   * Creates an instance of <code>AdCollection</code> object.
   * @param typeCode
   *          code of object to create
   * @return new object instance
   */
  public final Record createDescriptor(final int typeCode) {
    
    // typeCode is not used; this always returns a new AdCollection.
    AdCollection owner = null;

    owner = new AdCollection();

    return owner;
  }

  /**
   * Creates a <code>ResourceHandler</code> instance of the required type.
   * @param typeCode
   *          code of object to create
   * @return new individual instance of some ResourceHandler type
   */
  public final ResourceHandler createDataBlock(final int typeCode) {
    
    ResourceHandler variant = null; 
    // Only type codes 5 to 9 are supported; any other value throws.
    switch (typeCode) {
    case 5:
      variant = new ImageSize();
      break;
    case 6:
      variant = new TextInputConstraint();
      break;
    case 7:
      variant = new Publisher();
      break;
    case 8:
      variant = new ChannelNameList();
      break;
    case 9:
      variant = new Placement();
      break;
    default:
      throw new IllegalArgumentException("Not valid type argument");
    }
    return variant;
  }
  
}
