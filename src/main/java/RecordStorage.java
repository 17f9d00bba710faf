import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Saves data in RMS record stores; data over 30000 bytes is split across several stores.
 */
public final class RecordStorage
{
	/**
	 * Chunk store names are storeName~index, which is why plain store names may not contain '~'.
	 */
	private static String recordName(String storeName, int index) {
		return (new StringBuffer(storeName)).append('~').append(Integer.toString(index)).toString();
	}
	
	/**
	 * Layout: store ~0 holds record 1, a 4-byte big-endian total length, and record 2, the first
	 * 30000 bytes; each store ~i holds bytes from i*30000 onwards. For example, 65000 bytes give 3
	 * chunks of 30000, 30000 and 5000.
	 */
	private byte[] readChunkedRecord(String storeName) throws RecordStoreException {
		byte[] rec, output;
		RecordStore store = null;
		try {
			String name = recordName(storeName, 0);
			store = RecordStore.openRecordStore(name, false);
			// Any header that is not exactly 4 bytes is rejected.
			if ((rec = store.getRecord(1)) == null || rec.length != 4) {
				throw new IllegalArgumentException();
			}
			int headerLen = ((rec[0] & 0xff) << 24) | ((rec[1] & 0xff) << 16) | ((rec[2] & 0xff) << 8) | (rec[3] & 0xff);
			int numChunks = headerLen / 30000;
			if (headerLen % 30000 > 0) {
				numChunks++;
			}
			output = new byte[headerLen];
			rec = store.getRecord(2);
			System.arraycopy(rec, 0, output, 0, 30000);
			StreamUtils.closeQuietly(store);
			for (int i = 1; i < numChunks; i++) {
				name = recordName(storeName, i);
				store = RecordStore.openRecordStore(name, false);
				rec = store.getRecord(1);
				System.arraycopy(rec, 0, output, i * 30000, rec.length);
				StreamUtils.closeQuietly(store);
			}
		}
		catch (RecordStoreException e) {
			throw e;
		}
		finally {
			StreamUtils.closeQuietly(store);
		}
		return output;
	}

	private static boolean writeChunkedRecord(String storeName, byte[] data) {
		RecordStore store = null;
		try {
			int numChunks = data.length / 30000;
			int leftover = data.length % 30000;
			if (leftover > 0) {
				numChunks++;
			}
			// Writes the header and the first chunk to ~0, then each later chunk to its own store.
			// Only the final chunk may be shorter than 30000 bytes.
			store = RecordStore.openRecordStore(recordName(storeName, 0), true);
			int dataLen = data.length;
			byte[] rec = new byte[4];
			rec[0] = (byte) (dataLen >> 24);
			rec[1] = (byte) ((dataLen >> 16) & 0xff);
			rec[2] = (byte) ((dataLen >> 8) & 0xff);
			rec[3] = (byte) (dataLen & 0xff);
			store.addRecord(rec, 0, rec.length);
			store.addRecord(data, 0, 30000);
			StreamUtils.closeQuietly(store);
			for (int i = 1; i < numChunks; i++) {
				int chunkLen = 30000;
				if (leftover > 0 && i == numChunks - 1) {
					chunkLen = leftover;
				}
				store = RecordStore.openRecordStore(recordName(storeName, i), true);
				store.addRecord(data, i * 30000, chunkLen);
				StreamUtils.closeQuietly(store);
			}
		}
		catch (RecordStoreException e) {
			return false;
		}
		finally {
			StreamUtils.closeQuietly(store);
		}
		return true;
	}

	/**
	 * Stores the specified data, replacing any previous contents of the store.
	 * 
	 * @param  storeName Name of the record store.
	 * @param  data Contents of the record store.
	 * @return True If the data set was successfully saved.
	 * @exception  IllegalArgumentException If storeName contains a '~' character or if data exceeds 300000 bytes.
	 */
	public final boolean save(String storeName, byte[] data) {
		if (storeName.indexOf('~') != -1) {
			throw new IllegalArgumentException((new StringBuffer()).append("RMS store name '").append(storeName).append("' contains '").append('~').append("'").toString());
		}
		if (data.length > 300000) {
			throw new IllegalArgumentException((new StringBuffer()).append("Store '").append(storeName).append("\' has too big data").toString());
		}
		// Old plain or chunked stores are removed first, so no stale chunks remain behind the new
		// data.
		deleteStore(storeName);
		if (data.length > 30000) {
			return writeChunkedRecord(storeName, data);
		}
		else {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storeName, true);
				store.addRecord(data, 0, data.length);
				return true;
			}
			catch (RecordStoreException e) {
				StreamUtils.closeQuietly(store);
				store = null;
				deleteStore(storeName);
			}
			finally {
				StreamUtils.closeQuietly(store);
			}
			return false;
		}
	}
	
	/**
	 * Loads the data of the specified record store.
	 * 
	 * @param  storeName Name of the record store to load.
	 * @return Array with the data, or null.
	 * @exception  IllegalArgumentException If storeName contains a '~' character.
	 */
	public final byte[] load(String storeName) {
		if (storeName.indexOf('~') != -1) {
			throw new IllegalArgumentException((new StringBuffer()).append("RMS store name '").append(storeName).append("' contains '").append('~').append("'").toString());
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			byte[] rec = store.getRecord(1);
			// A store whose first record is empty loads as a zero-length array, not as null.
			return rec != null ? rec : new byte[0];
		}
		catch (RecordStoreException e) {
			// When no plain store has this name, the data is read as chunked; null only if that
			// also fails.
			try {
				return readChunkedRecord(storeName);
			}
			catch (RecordStoreException ex) {
				return null;
			}
		}
		finally {
			StreamUtils.closeQuietly(store);
		}
	}

	/**
	 * Deletes the specified record set.
	 * 
	 * @param  storeName Name of the record store to delete.
	 * @exception  IllegalArgumentException If storeName contains a '~' character.
	 */
	public final void deleteStore(String storeName) {
		if (storeName.indexOf('~') != -1) {
			throw new IllegalArgumentException((new StringBuffer()).append("RMS store name '").append(storeName).append("' contains '").append('~').append("'").toString());
		}
		try {
			RecordStore.deleteRecordStore(storeName);
		}
		catch (RecordStoreException e) {
			// No plain store: delete the numbered chunk stores until one is missing
			int idx = 0;
			try {
				while (true) {
					RecordStore.deleteRecordStore(recordName(storeName, idx++));
				}
			}
			catch (RecordStoreException ignored) {
			}
		}
	}
}
