import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The <code>Settings</code> class implements the application settings.
 */
public final class Settings implements Persistable {
    
    /**
     * The internal name of the settings resource.
     */
    private static final String SETTINGS = "Settings";
    
    /**
     * The textual representation of the true value.
     */
    public static final String TRUE_TEXT = String.valueOf(Boolean.TRUE);
    
    /**
     * The textual representation of the false value.
     */
    public static final String FALSE_TEXT = String.valueOf(Boolean.FALSE);
    
    /**
     * The settings singleton instance.
     */
    private static Settings instance;
    
    /**
     * The MIDlet implementation.
     */
    private static MIDlet midlet;
    
    /**
     * Hashtable containing the main set of values names and their associated settings.
     */
    private Hashtable values;
    
    /**
     * Hashtable contains the default values for the settings.
     */
    private Hashtable defaults;
    
    /**
     * Creates the settings with their default values and stores them.
     */
    public Settings() {
        // The instance is assigned first because setDefault and the other static helpers work
        // through it.
        instance = this;
        values = new Hashtable();
        defaults = new Hashtable();
        
        // Default settings
        setDefault((short) 100, TRUE_TEXT);
        setDefault((short) 119, FALSE_TEXT);
        setDefault((short) 121, TRUE_TEXT);
        setDefault((short) 126, TRUE_TEXT);
        setDefault((short) 125, TRUE_TEXT);
        setDefault((short) 127, TRUE_TEXT);
        setDefault((short) 130, FALSE_TEXT);
        setDefault((short) 129, FALSE_TEXT);
        setDefault((short) 133, "300000");
        setDefault((short) 160, FALSE_TEXT);
        setDefault((short) 165, FALSE_TEXT);
        setDefault((short) 161, TRUE_TEXT);
        setDefault((short) 166, FALSE_TEXT);
        // Installs an empty Vector as the default for key 101; it must run after defaults is
        // created.
        resetList();
        setDefault((short) 181, "25");
        setDefault((short) 182, "-1");
        setDefault((short) 132, "tabUI");
        // Empty default for key 140, replaced just below when a stored key exists.
        setDefault((short) 140, "");
        
        // Use the stored key as default when there is one
        if (Encoder.hasStoredKey()) {
            setDefault((short) 141, TRUE_TEXT);
            setDefault((short) 140, SignedXmlVerifier.getStoredKeyText());
        } else {
            setDefault((short) 141, FALSE_TEXT);
        }
        
        // Load external configuration file "config.xml"
        loadConfig("/resource/config.xml");
        
        // Load application properties
        if (midlet != null) {
            String masterServer = midlet.getAppProperty("master-server");
            if (masterServer != null) {
                setDefault((short) 102, masterServer);
            }
            String version = midlet.getAppProperty("MIDlet-Version");
            // This assumes the MIDlet-Version property is present; a null value would throw here.
            if (!version.equals(getString((short) 114))) {
                set((short) 114, version);
            }
        }
        
        // Stores the fresh settings so the next init loads them instead of building them again.
        save();
    }
    
    /**
     * Initializes the settings with the MIDlet.
     * 
     * @param midlet the MIDlet implementation.
     */
    public static void init(final MIDlet midlet) {
        Settings.midlet = midlet;
        try {
            // A failed load falls back to building new defaults, whose constructor saves them.
            StoreManager.getInstance().load(SETTINGS);
        } catch (StoreException error) {
            new Settings();
        }
        
        // Check changes in the subscriber identity module
        AppStartupTask.loadMidletName();
        boolean changed = false;
        final String oldValue = getString((short) 115);
        final String newValue = AppStartupTask.getEncodedImsi();
        // An empty encoded value is never stored, so a missing identity does not count as a
        // change.
        if ((oldValue == null || !oldValue.equals(newValue)) && !"".equals(newValue)) {
            changed = true;
            set((short) 115, newValue);
        }
        
        final String oldDeviceId = getString((short) 116);
        
        // The old key-116 value is concatenated as it is, so when it is null the result starts
        // with "null_".
        final String newDeviceId = oldDeviceId + "_" + AppStartupTask.getDeviceProperty((short) 0)
                + AppStartupTask.getDeviceProperty((short) 1);
        
        final String oldModelId = getString((short) 117);
        if (oldModelId == null || !oldModelId.equals(newDeviceId)) {
            set((short) 117, newDeviceId);
            changed = true;
        }
        
        // Flag that identifying information has changed
        if (changed) {
            set((short) 119, TRUE_TEXT);
        }
        
        // Generate and set a unique ID
        final String uniqueId = getString((short) 120);
        // The token is made only once and then kept by the saved settings.
        if (uniqueId == null) {
            set((short) 120, AppStartupTask.generateToken());
        }
        
    }
    
    /**
     * Puts a new setting into the set of values.
     * 
     * @param key the setting key.
     * @param value the setting value.
     */
    public static void set(final short key, final Object value) {
        // Prepare the setting in order to modify its value
        final Short shortKey = new Short(key);
        // A null value removes the stored value, so get falls back to the default again.
        if (value == null) {
            instance.values.remove(shortKey);
        } else {
            instance.values.put(shortKey, value);
        }
    }
    
    /**
     * Sets a default value for a setting.
     * 
     * @param key the setting key.
     * @param value the setting value.
     */
    private static void setDefault(final short key, final Object value) {
        instance.defaults.put(new Short(key), value);
    }
    
    /**
     * Returns a setting's value.
     * 
     * @param key the setting key.
     * @return setting the setting's value.
     */
    public static Object get(final short key) {
        // Get the setting searching in the hash tables
        final Short shortKey = new Short(key);
        Object value = instance.values.get(shortKey);
        if (value == null) {
            // When there is no a value, get the default value
            value = instance.defaults.get(shortKey);
        }
        return value;
    }
    
    /**
     * Returns whether a given setting is set to <code>true<code>.
     * 
     * @param key the setting key.
     * @return whether a given setting is set to <code>true<code>.
     */
    public static boolean isTrue(final short key) {
        // String.valueOf turns a missing value into "null", so absent keys read as false.
        return TRUE_TEXT.equals(String.valueOf(get(key)));
    }
    
    /**
     * Returns a setting's value as a string.
     * 
     * @param key the setting key.
     * @return setting the setting's value as a string.
     */
    public static String getString(final short key) {
        String value;
        try {
            // A value that is not a String, such as the Vector under key 101, gives null instead
            // of throwing.
            value = (String) get(key);
        } catch (Exception error) {
            value = null;
        }
        return value;
    }
    
    /**
     * Returns a setting's value as a integer.
     * 
     * @param key the setting key.
     * @return setting the setting's value as a integer.
     */
    public static int getInt(final short key) {
        int value = 0;
        try {
            // Missing or unparsable values give 0.
            value = Integer.parseInt(getString(key));
        } catch (Exception error) {
        }
        return value;
    }
    
    /**
     * Returns a setting's value as a long.
     * 
     * @param key the setting key.
     * @return setting the setting's value as a long.
     */
    public static long getLong(final short key) {
        long value = 0;
        try {
            value = Long.parseLong(getString(key));
        } catch (Exception error) {
        }
        return value;
    }
    
    /**
     * Returns the MIDlet.
     * 
     * @return the MIDlet instance.
     */
    public static MIDlet getMidlet() {
        return midlet;
    }
    
    /**
     * Returns the list of subscribed channels.
     * 
     * @return the list of subscribed channels.
     */
    public static Vector getList() {
        return (Vector) get((short) 101);
    }
    
    /**
     * Updates a cookie in the list of subscribed channels. A cookie with status 3 is removed. If the cookie has
     * expired, then keep the current state.
     * 
     * @param newCookie the subscription state.
     */
    public static void updateEntry(final Cookie newCookie) {
        if (newCookie.isExpired()) {
            // Keep the current state
            return;
        }
        final Vector channels = Settings.getList();
        // Removes any equal cookie before the new state is added, so the list never holds
        // duplicates; status 3 only removes.
        channels.removeElement(newCookie);
        if (newCookie.getStatus() != 3) {
            channels.addElement(newCookie);
        }
    }
    
    /**
     * Resets list of subscribed channels.
     */
    public static void resetList() {
        // The list is stored as a default, not a value, so it is not written with values and is
        // rebuilt from the cookie list.
        instance.setDefault((short) 101, new Vector());
    }
    
    /**
     * Loads the configuration file.
     */
    private void loadConfig(final String file) {
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        try {
            inputStream = getClass().getResourceAsStream(file);
            if (inputStream != null) {
                inputReader = new InputStreamReader(inputStream, "UTF-8");
                
                final XmlTreeBuilder handler = new XmlTreeBuilder();
                
                final SaxDocumentParser parser = XmlParserFactory.parseXml(inputReader, handler, null);
                
                if (parser != null) {
                    parser.parse();
                }
                
                // End of configuration feature
                final XmlElement configNode = handler.getRoot();
                
                if (configNode == null) {
                    // A missing root counts as a parse failure, and the defaults are kept.
                    throw new ProtocolException((short) 0);
                }
                
                applyConfig(configNode);
            }
        } catch (IOException error) {
            // Keep the defaults
        } catch (ProtocolException error) {
            // Keep the defaults
        } catch (Exception error) {
            // Keep the defaults
        } finally {
            StreamUtils.closeQuietly(inputReader);
            StreamUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * Creates an intermediate hash table between the setting's keys and the attributes of a configuration file node.
     * 
     * @param c the parent table.
     * @param name the table's name.
     * @return the new hashtable.
     */
    private static Hashtable createSection(final Hashtable c, final String name) {
        Hashtable table = new Hashtable();
        c.put(name, table);
        return table;
    }
    
    /**
     * Stores a configuration attribute into a hash table.
     * 
     * @param c the parent table.
     * @param name the attribute name.
     * @param value the setting key.
     */
    private static void mapKey(final Hashtable c, final String name, final short value) {
        c.put(name, new Short(value));
    }
    
    /**
     * Applies the configuration to settings table.
     * 
     * @param configNode the configuration feature node.
     */
    private void applyConfig(final XmlElement configNode) {
        // Assemble a hash table for searching
        final Hashtable mappings = new Hashtable();
        Hashtable t = null;
        t = createSection(mappings, "master-server");
        mapKey(t, "uri", (short) 102);
        t = createSection(mappings, "view");
        mapKey(t, "type", (short) 132);
        t = createSection(mappings, "manual-catalog-server");
        mapKey(t, "allow-modify", (short) 103);
        t = createSection(mappings, "cache");
        mapKey(t, "size", (short) 104);
        mapKey(t, "byte-size", (short) 105);
        mapKey(t, "icon-count", (short) 181);
        mapKey(t, "max-icon-size", (short) 182);
        t = createSection(mappings, "temp-content");
        mapKey(t, "path", (short) 107);
        mapKey(t, "property", (short) 108);
        t = createSection(mappings, "download");
        mapKey(t, "MMC", (short) 109);
        t = createSection(mappings, "provisioning");
        mapKey(t, "id", (short) 106);
        t = createSection(mappings, "base-skin");
        mapKey(t, "id", (short) 110);
        mapKey(t, "file", (short) 111);
        // "file" and "uri" both map to key 111, so whichever attribute comes later in the
        // enumeration wins.
        mapKey(t, "uri", (short) 111);
        mapKey(t, "version", (short) 112);
        t = createSection(mappings, "midlet-name");
        mapKey(t, "jad-override", (short) 113);
        
        // Traverse the tree searching for the features names or elements attributes
        final int featuresCount = configNode.getChildCount();
        XmlElement configFeatureNode = null;
        Hashtable features = null;
        for (int i = 0; i < featuresCount; i++) {
            configFeatureNode = configNode.getChild(i);
            features = (Hashtable) mappings.get(configFeatureNode.getName());
            
            if (features != null) {
                final Enumeration en = configFeatureNode.getAttributeNames();
                while (en.hasMoreElements()) {
                    final String name = (String) en.nextElement();
                    final Short key = (Short) features.get(name);
                    
                    if (key != null) {
                        // Obtain key attribute
                        final String value = configFeatureNode.getAttribute(name);
                        
                        // Config attributes are stored as string defaults.
                        setDefault(key.shortValue(), value);
                    }
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Saves the settings.
     */
    public static void save() {
        if (instance != null) {
            StoreManager.getInstance().save(SETTINGS, instance);
        }
    }
    
    /**
     * Reads data from this object to the data stream.
     * 
     * @param stream the stream to read the data.
     * @throws IOException if an I/O error occurs.
     */
    public void readFrom(final InputStream stream) throws IOException {
        final DataInputStream s = new DataInputStream(stream);
        // Replaces all stored values, then adds each saved cookie to the list one at a time.
        values = (Hashtable) ObjectCodec.readObject(s);
        for (Enumeration e = ((Vector) ObjectCodec.readObject(s)).elements(); e.hasMoreElements();) {
            updateEntry((Cookie) e.nextElement());
        }
        s.close();
    }
    
    /**
     * Writes data from this object to the data stream.
     * 
     * @param stream the stream to write the data.
     * @throws IOException if an I/O error occurs.
     */
    public void writeTo(final OutputStream stream) throws IOException {
        final DataOutputStream s = new DataOutputStream(stream);
        ObjectCodec.writeObject(values, s);
        // Only cookies that filterUsable keeps are written; the list itself lives in the defaults.
        ObjectCodec.writeObject(Cookie.filterUsable(getList()), s);
        s.close();
    }
    
    /**
     * Returns the resource type.
     * 
     * @return the resource type.
     */
    public short getTypeCode() {
        return 8196;
    }
    
}
