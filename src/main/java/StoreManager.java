import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * General class for storing and retrieving an object.
 * It is important to know that there is no guarantee of what kind of store
 * you are saving the data to (could be a file or a record store for example).
 */
public final class StoreManager {

    private RecordStorage storage;
    private ConnectionFactory callback;
    private static StoreManager instance = null;

    /**
     * Initialize the static instance of the store
     *
     * @param storage The record store
     * @param callback Factory handed out by getCallback()
     */
    public static void init(RecordStorage storage,
                            ConnectionFactory callback) {
        instance = new StoreManager(storage, callback);
    }

    /**
     * @return instance Returns the active store manager
     */
    public static StoreManager getInstance() {
        return instance;
    }

    /**
     * Create a store manager
     *
     * @param callback Factory handed out by getCallback()
     */
    private StoreManager(RecordStorage storage, ConnectionFactory callback) {
        this.storage = storage;
        this.callback = callback;
    }

    public final ConnectionFactory getCallback() {
        return callback;
    }

    /**
     * Saves an object to a store
     *
     * @param storeName Name of the store to save to
     * @param object Object to be saved
     */
    public final void save(String storeName, Persistable object) {
        validateName(storeName);

        if (object == null) {
            throw new IllegalArgumentException(
                "cannot store null object");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            try {
                ObjectCodec.writeObject(object, out);
                
                saveBytes(storeName, buffer.toByteArray());
            } catch (IOException ex) {
                throw new StoreException(
                    "Couldn't write store: " + storeName);
            } catch (Error err) {
                throw new StoreException("Error: " + err.toString());
            }
        } finally {
            try {
                buffer.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns an object loaded from a store.
     *
     * @param storeName Name of the store that shall be read
     */
    public final Persistable load(String storeName) {
        byte[] buffer = loadBytes(storeName);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));

        try {
            return (Persistable)ObjectCodec.readObject(in);
        } catch (IllegalArgumentException e) {
            
            throw new StoreException("Illegal class ID: " + -1);
        } catch (IOException e) {
            throw new StoreException(
                "Invalid record: " + storeName);
        } catch (ClassCastException e) {
            throw new StoreException(
                "Unexpected objects found: " + storeName);
        } catch (Error err) {
            throw new StoreException("Error: " + err.toString());
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Saves bytes to a store
     *
     * @param storeName Name of the store to save to
     * @param buffer Data to be saved
     */
    public final void saveBytes(String storeName, byte[] buffer) {
        validateName(storeName);

        if (buffer == null) {
            throw new IllegalArgumentException(
                "cannot store null data");
        }
        
        if (!storage.save(storeName, buffer)) {
            throw new StoreException("Cannot store byte array");
        }
    }

    /**
     * Returns the bytes loaded from a store.
     *
     * @param storeName Name of the store that shall be read
     */
    public final byte[] loadBytes(String storeName) {
        validateName(storeName);

        byte[] buffer;

        buffer = storage.load(storeName);

        if (buffer == null) {
            throw new StoreException(
                "Cannot open storage: " + storeName);
        }

        return buffer;
    }

    /**
     * Delete a store from the storage
     * of the device.
     *
     * @param storeName Name of the store to be deleted
     */
    public final void delete(String storeName) {
        validateName(storeName);
        storage.deleteStore(storeName);
    }

    /**
     * Returns a vector of all store names in the storage
     *
     * @return Vector of all store names
     */
    public final Vector listStores() {
        String[] names;

        names = RecordStore.listRecordStores();

        if (names == null) {
            return new Vector();
        }

        Vector list = new Vector(names.length);

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            int     line = name.indexOf('~');

            if (line != -1) {
                if (name.endsWith("0")) {
                    list.addElement(name.substring(0, line));
                }
            } else {
                list.addElement(name);
            }
        }

        return list;
    }

    /**
     * Validate a store name
     *
     * @param storeName Name of the store to be validated
     * @throws java.lang.IllegalArgumentException
     */
    private static void validateName(String storeName) {
        if (storeName == null || storeName.length() == 0
                || storeName.length() > 30) {
            throw new IllegalArgumentException(
                "Illegal store name: " + storeName);
        }
    }

    /**
     * Checks if it's possible to save the given amount of data
     * to a record store.
     *
     * @return <code>true</code> if record store can store the given data,
     *         <code>false</code> otherwise
     */
    public final synchronized boolean probeCapacity(int capacity) {
        try {
            saveBytes("sizetmp", new byte[capacity]);
            return true;
        } catch (Exception e) {
            /* ERROR: Probably no space available or other error - return false.  */
            return false;
        } catch (OutOfMemoryError e) {
            /* ERROR: To few memory available on the device  */
            return false;
        } finally {
            try {
                delete("sizetmp");
            } catch (Exception ex) {
            }
        }
    }
}
