/*
 * Keeps one shared set of ad-targeting values for the device and mirrors it to a hidden file so it
 * survives restarts. getInstance builds the object on first use. The constructor derives a hashed
 * device id, then either creates the profile file or loads it; on any file error it sets
 * profilePath to null, and the profile then lives in memory only. setProfileValue and
 * setCustomValue store values and rewrite the whole file after each change. onResult renders the
 * values as XML through the given XmlWriter and then turns on change tracking, so later sets are
 * recorded in changedKeys until stopCollecting or discardUntracked clears them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class AdProfile implements ResultListener
{
    /**
     * Null means no file is used, and saveProfile and loadProfile then return at once; it is set
     * to null after any error while opening, creating or loading the file.
     */
    private String profilePath;
    /**
     * Holds the hashed, prefixed device id, or null when the system property is absent or hashing
     * throws.
     */
    private String imei;
    private String serverUrl;
    /**
     * Hold the parsed forms of profile ids 13 and 14; they are saved to the file and used as
     * fallbacks when only one coordinate is set.
     */
    private double latitude, longitude;
    
    /**
     * profileValues maps Integer ids to strings, and customValues maps any string key to a string;
     * both are written to the file in full on every save.
     */
    private Hashtable profileValues, customValues;
    /**
     * Becomes true after each onResult call that writes data; while it is true, every set is
     * recorded in changedKeys.
     */
    private boolean collecting;
    
    // The list of keys changed since the previous sync
    private Vector changedKeys;
    
    private static AdProfile instance;
    
    // ----------------------------------------
     
    public static AdProfile getInstance()
    {
        if (instance == null)
        {
            instance = new AdProfile();
        }
        
        return instance;
    }
    
    /**
     * The next getInstance call runs the constructor again, which reads the device id and the
     * profile file anew.
     */
    public static void resetInstance()
    {
        instance = null;
    }
    
    private AdProfile()
    {
        imei = System.getProperty("com.nokia.mid.imei");
        
        //Handle anonymous usage in emulator
        if("+11111111111".equals(
                System.getProperty("wireless.messaging.sms.smsc")))
        {
            imei = "0";
        }
        
        if (imei != null)
        {
            try
            {
                // The raw id is not kept: it is replaced by the hex digest from TextUtils.sha1Hex
                // with a fixed prefix.
                imei = "nokia-" + TextUtils.sha1Hex(imei);
            }
            catch (Exception e)
            {
                imei = null;
            }
        }
        
        // Default server; a URL stored in the profile file replaces it during loadProfile.
        serverUrl = "http://ads-test.example/request/ads";        
        profileValues = new Hashtable();
        customValues = new Hashtable();
        
        // Try to load profile values saved at the previous launch
        String tonesPath = 
                System.getProperty("fileconn.dir.tones");
        
        profilePath = tonesPath + "naeprofile";
        
        FileConnection fc = null;
                
        try
        {
            // Opens the file only to check whether it exists; it is closed below before
            // saveProfile or loadProfile reopens it through AdCache.
            fc = (FileConnection)Connector.open(profilePath);
        }
        catch (Exception e)
        { 
            profilePath = null;
        }
        
        if (fc != null)
        {
            if(fc.exists() == false)
            {
                // Seems to be the first run, try to create a profile file
                try
                {
                    // Writes an initial profile holding the defaults, so the next launch finds a
                    // readable file and takes the load branch.
                    fc.create();
                    fc.setHidden(true);
                    fc.close();
                    saveProfile(profilePath);
                }
                catch (Exception e)
                {
                    // If this fails, then try to use the profile in mem only
                    profilePath = null;
                }
            }
            else
            {                    
                try
                {
                    fc.close();
                    // If loading throws part way, the values already read stay in memory, because
                    // loadProfile puts them as it goes.
                    loadProfile(profilePath);
                }
                catch (Exception e)
                {
                    // If anything goes wrong, use the profile in mem only
                    profilePath = null;
                }
            }
        }
    }
    
    // Returns IMEI identifying the current device
    public static String getImei()
    {
        return getInstance().imei;
    }
    
    // The URL of the ad server to be queried
    public static String getServerUrl()
    {
        return getInstance().serverUrl;
    }
    
    // (Override default ad server if needed)
    public static void setServerUrl(String serverUrl)
    {
        if (serverUrl == null)
        {
            throw new IllegalArgumentException("Null URL");
        }
        
        AdProfile instance = AdProfile.getInstance();
        instance.serverUrl = serverUrl;
        
        try
        {
            // saveProfile returns without writing when profilePath is null, so in that case only
            // the in-memory URL changes.
            instance.saveProfile(instance.profilePath);
        }
        catch(Exception e)
        {
            // Simply fall back to in-memory only location
        }
    }   
       
    // -------------------------------------------
    
    // The following methods are for manual profile control.
    // Calling them from regular client code is optional
            
    // Sets a value to be sent to the ad server
    public final void setProfileValue(int id, String value)
    {
        // Ids outside 0..17 would index past the 18-slot array that onResult builds.
        if ((id < 0) || (id > 17))
        {
            throw new IllegalArgumentException("Invalid profile data id");
        }
        
        if (value == null)
        {
            throw new IllegalArgumentException("Null value");
        }
        
        // A coordinate must parse as a double; if parsing fails, nothing is stored, so the map and
        // the numeric field stay in step.
        if ((id == 13) || 
            (id == 14))
        {
            try
            {
                if (id == 13)
                {
                    latitude = Double.parseDouble(value);
                }
                if (id == 14)
                {
                    longitude = Double.parseDouble(value);
                }
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalid value");
            }
        }
        
        // Integer keys from here and String keys from setCustomValue share changedKeys;
        // discardUntracked tells them apart by type.
        Integer key = new Integer(id);
        profileValues.put(key, value);

        if (collecting == true)
        {
            // Removing and then re-adding keeps each key once, at the end, in order of last
            // change. Example: setting ids 3, 5, 3 leaves [5, 3].
            if (changedKeys == null)
            {
                changedKeys = new Vector();
            }
            else
            {
                // This operation will be a no-op if the key was
                // not there in the first place:
                changedKeys.removeElement(key);
            }
            
            changedKeys.addElement(key);
        }
        
        if(profilePath != null)
        {
            try
            {
                // Keep the profile safe in case the client app is closed
                saveProfile(profilePath);
            }
            catch (Exception e)
            {
                
            }
        }
    }
    
    // Sets a custom value to be sent to the ad server
    public final void setCustomValue(String key, String value)
    {
        if ((key == null) || (value == null))
        {
            throw new IllegalArgumentException("Null argument");
        }
        
        // Custom entries always go inside the demographics group in onResult, in the order the
        // Hashtable enumerates them.
        customValues.put(key, value);
        
        if (collecting == true)
        {
            if (changedKeys == null)
            {
                changedKeys = new Vector();
            }
            else
            {
                changedKeys.removeElement(key);
            }
            
            changedKeys.addElement(key);            
        }
        
        if(profilePath != null)
        {
            try
            {
                saveProfile(profilePath);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * True when any custom value exists, or when the profile holds anything other than id 9 alone.
     * Id 9 alone counts as no data because onResult writes it only inside locale, which needs id
     * 8.
     */
    public final boolean hasData()
    {
        return (customValues.isEmpty() != true) ||
               ((profileValues.isEmpty() != true) &&
       ((profileValues.size() != 1) ||
                (profileValues.containsKey(
                    new Integer(9)) != true)));
    }

    /**
     * Returns without writing anything when hasData is false, and collecting is then left
     * unchanged.
     */
    public final void onResult(XmlWriter writer)
    {
        if (hasData() == false)
        {
            return;
        }
        
        // Slot i holds the value for id i, or null when that id is unset.
        String[] values = new String[18];
        
        // Copy the profile values into an array indexed by id
        Enumeration e = profileValues.keys();
        
        while (e.hasMoreElements())
        {
            Integer key = (Integer)e.nextElement();
            String value = (String)profileValues.get(key);
            values[key.intValue()] = value;
        }

        // Each group element is opened only when at least one of its fields is set, so an empty
        // group is never written.
        if ((values[0] != null) ||
            (values[1] != null)  ||
            (values[2] != null)  ||
            (values[3] != null) ||
            (values[4] != null) ||
            (values[5] != null))
        {
            writer.openTag("network", null, false);
            
            if (values[0] != null)
            {
                writer.writeTextElement("type",
                values[0]);       
            }
            if (values[1] != null)
            {
                writer.writeTextElement("mcc",
                values[1]);                
            }
            if (values[2] != null)
            {
                writer.writeTextElement("mnc",
                values[2]);                
            }
            if (values[3] != null)
            {
                writer.writeTextElement("operator", 
                values[3]);            
            }
            if (values[4] != null)
            {
                writer.writeTextElement("lac",
                values[4]);
            }
            if (values[5] != null)
            {
            
                writer.writeTextElement("cell-id",
                values[5]);
            }
            
            writer.closeTag("network");
        }
        
        if ((values[6] != null) ||
        (values[7] != null) ||
        (values[8] != null) ||
        (values[10] != null))
        {
            writer.openTag("device", null, false);
            
            if (values[6] != null)
            {
                writer.writeTextElement("model",
                values[6]);
            }
            if (values[7] != null)
            {
                writer.writeTextElement("version",
                values[7]);
            }
            // Country (id 9) is written only inside locale, so it is dropped when language (id 8)
            // is unset.
            if (values[8] != null)
            {
                writer.openTag("locale", null, false);
                
                if (values[8] != null)
                {
                    writer.writeTextElement("language",
                    values[8]);
                }
                if (values[9] != null)
                {
                    writer.writeTextElement("country",
                    values[9]);
                }
                
                writer.closeTag("locale");
            }
            if (values[10] != null)
            {
                writer.writeTextElement("home-city",
                values[10]);
            }
            
            writer.closeTag("device");
        }
        
        if ((values[11] != null) || 
            (values[12] != null))
        {
            writer.openTag("sim", null, false);
            
            if (values[11] != null)
            {
                writer.writeTextElement("mcc",
                values[11]);
            }
            if (values[12] != null)
            {
                writer.writeTextElement("mnc",
                values[12]);
            }
            
            writer.closeTag("sim");
        }
        
        // If only one coordinate is set, the other falls back to the stored double, which is 0.0
        // unless it was parsed or loaded earlier. Example: on a fresh profile, only id 13 = "60.5"
        // gives lat="60.5", long="0.0".
        if ((values[13] != null) ||
            (values[14] != null))
        {                        
            Hashtable attributes = new Hashtable();
            
            if (values[13] != null)
            {
                attributes.put("lat", 
                    values[13]);
            }
            else
            {
                // Fall back to internal coordinates
                attributes.put("lat", "" + latitude);
            }
            
            if (values[14] != null)
            {                
                attributes.put("long", 
                    values[14]);
            }
            else
            {
                // Fall back to internal coordinates
                attributes.put("long", "" + longitude);
            }
            
            // Unlike the other groups, position is opened with true as the last argument, and no
            // closeTag follows it.
            writer.openTag("position", attributes, true);
        }
        
        // Demographics is also written with no attributes when only custom values exist, because
        // the key-value pairs sit inside it.
        if ((values[15] != null) ||
            (values[16] != null) ||
            (values[17] != null) ||
            (customValues.isEmpty() != true))
        {        
        
            Hashtable attributes = new Hashtable();
            
            if (values[15] != null)
            {
                attributes.put("age", 
                    values[15]);
            }
            if (values[16] != null)
            {
                attributes.put("gender", 
                    values[16]);
            }
            if (values[17] != null)
            {
                attributes.put("zip", 
                    values[17]);
            }
        
            writer.openTag("demographics", attributes, false);
                    
            Enumeration ekv = customValues.keys();
        
            while (ekv.hasMoreElements())
            {   
                writer.openTag("key-value", null, false);
            
                String key = (String)ekv.nextElement();
                String value = (String)customValues.get(key);
                writer.writeTextElement("key", key);
                writer.writeTextElement("value", value);
            
                writer.closeTag("key-value");
            }
            
            writer.closeTag("demographics");
        }     
        
        // From here on, sets are tracked, so discardUntracked can keep only the values changed
        // after this report.
        collecting = true;
    }
    
    /**
     * Stops tracking but keeps every stored value.
     */
    public final void stopCollecting()
    {
        collecting = false;
        changedKeys = null;
    }
    
    // Discards any untracked data 
    public final void discardUntracked()
    { 
        // Only keys listed in changedKeys survive; when nothing was tracked, both maps end up
        // empty.
        Hashtable newProfileValues = new Hashtable();
        Hashtable newCustomValues = new Hashtable();
        
        if (changedKeys != null)
        {
            Enumeration ek = changedKeys.elements();
            
            while (ek.hasMoreElements())
            {
                Object key = ek.nextElement();
                
                if (key instanceof Integer)
                {
                    Object value = profileValues.get(key);                    
                    newProfileValues.put(key, value);
                }
                
                if (key instanceof String)
                {
                    Object value = customValues.get(key);                
                    newCustomValues.put(key, value);
                }
            }
        }
     
        // Tracking starts again only at the next onResult that writes data.
        collecting = false;
        changedKeys = null;
        profileValues = newProfileValues;
        customValues = newCustomValues;
        
        try
        {
            // profilePath may be null here; saveProfile then does nothing.
            saveProfile(profilePath);
        }
        catch (Exception e)
        {
            
        }
    }
    
    /**
     * File layout: int schema version 1, server URL, latitude, longitude, profile count followed
     * by int id and string value pairs, then custom count followed by string key and value pairs.
     * loadProfile reads the fields in this exact order, so the two must change together.
     */
    private void saveProfile(String profilePath) throws IOException
    {
        if (profilePath == null)
        {
            return;
        }
        
        FileConnection fc = null;
        DataWriter dw = null;
        OutputStream os = null;
        
        try
        {       
            // The connection is opened before the bytes are built, but all data goes out in one
            // write at the end; the finally block closes stream, writer and connection in that
            // order, even on failure.
            fc = AdCache.openConnection(profilePath, 
                                Connector.WRITE, 10);
            
            dw = new DataWriter();            
            dw.writeInt(1);
            
            dw.writeString(serverUrl);
            dw.writeDouble(latitude);
            dw.writeDouble(longitude);
            
            dw.writeInt(profileValues.size());
            Enumeration e = profileValues.keys();
            
            while(e.hasMoreElements())
            {
                Integer key = (Integer)e.nextElement();
                String value = (String)profileValues.get(key);
                dw.writeInt(key.intValue());
                dw.writeString(value);
            }
            
            dw.writeInt(customValues.size());
            e = customValues.keys();
            
            while(e.hasMoreElements())
            {
                String key = (String)e.nextElement();
                String value = (String)customValues.get(key);
                dw.writeString(key);
                dw.writeString(value);
            }
                        
            os = fc.openOutputStream();
            os.write(dw.toByteArray());
        }
        finally
        {
            if(os != null)
            {
                os.close();
            }
            if(dw != null)
            {
                dw.close();
            }
            if(fc != null)
            {
                fc.close();
            }
        }
    }
    
    /**
     * Adds the stored values to the current maps with put rather than replacing the maps.
     */
    private void loadProfile(String profilePath) throws IOException
    {
        if (profilePath == null)
        {
            return;
        }
        
        FileConnection fc = null;
        InputStream is = null;
        DataReader dr = null;
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        try
        {            
            fc = AdCache.openConnection(profilePath, 
                                Connector.READ, 10);
            
            // Reads the whole file in 256-byte chunks; read returns -1 at end of stream, which
            // ends the loop.
            byte[] bytes = new byte[256];
            int read = 0;
            is = fc.openInputStream();
            
            while((read = is.read(bytes, 0, 256)) > 0)
            {
                buffer.write(bytes, 0, read);
            }
            
            dr = new DataReader(buffer.toByteArray());
        }
        finally
        {   
            buffer.close();

            if(is != null)
            {
                is.close();
            }
            if(fc != null)
            {                
                fc.close();
            }
        }
        
        try
        {
            // Schema version
            dr.readInt();
            // Replaces the default server URL set in the constructor.
            serverUrl = dr.readString();
            latitude = dr.readDouble();
            longitude = dr.readDouble();
 
            int profileCount = dr.readInt();
            
            for (int i = 0; i < profileCount; i++)
            {
                int key = dr.readInt();
                String value = dr.readString();
                
                // Entries whose value reads back as null are skipped rather than stored.
                if (value != null)
                {
                    profileValues.put(new Integer(key), value);
                }
            }
            
            int customCount = dr.readInt();
            
            for (int i = 0; i < customCount; i++)
            {
                String key = dr.readString();
                String value = dr.readString();
                
                if ((key != null) && (value != null))
                {
                    customValues.put(key, value);
                }
            }
        }
        finally
        {
            dr.close();
        }
    }
}
