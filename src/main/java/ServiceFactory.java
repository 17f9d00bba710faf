import javax.microedition.midlet.MIDlet;

/**
 * Holds the factory for analytics sessions and their data objects.
 */
public abstract class ServiceFactory {

    private static ServiceFactory instance;

    public static synchronized ServiceFactory getInstance() {
        if (instance == null) {
            instance = new ObjectFactory();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public abstract AnalyticsClient createSession(String publisherId, String publicationId, MIDlet instance, DeviceRegistry key);

    public abstract Base createProtocolItem(int typeCode);

    public abstract Record createDescriptor(int typeCode);

    public abstract ResourceHandler createDataBlock(int typeCode);
}
