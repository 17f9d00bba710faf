/*
 * Encodes objects to a DataOutputStream and decodes them from a DataInputStream in a tagged
 * format: each value starts with a short type tag, followed by its payload. Null, String, Byte,
 * Short, Integer, Long, Boolean and Date have fixed payloads. Vector, Hashtable and RingQueue
 * write a count and then recurse on each element, while Persistable objects write a class ID and
 * then their own fields. readObject mirrors writeObject tag by tag, so both must change together,
 * and every Persistable type code that is written needs a case in the reader.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serialization codec. Supported objects are written to a stream
 * prefixed with a type tag; {@link Persistable} classes are recreated
 * from a numeric class ID.
 */
public final class ObjectCodec {
    private ObjectCodec() {}

    /**
     * Read data from the stream and create an instance of it.
     * @param in the stream to read an object from
     * @return the object read from the stream
     * @throws IOException if reading from the stream fails
     */
    public static Object readObject(DataInputStream in) throws IOException {
        Object result;
        // Every value, including each nested element, begins with this tag; if the stream ends
        // here, DataInputStream throws EOFException rather than returning a null result.
        short type = in.readShort();
            switch (type) {
                case 1: {
                    // Tag 1 is how writeObject encodes null, so a null returned here is a real
                    // decoded value, not a failure.
                    result = null;
                    break;
                }
                case 2: {
                    // readUTF reads a two-byte length followed by modified UTF-8, the form that
                    // writeUTF produces.
                    result = in.readUTF();
                    break;
                }
                case 3: {
                    result = new Byte(in.readByte());
                    break;
                }
                case 4: {
                    result = new Short(in.readShort());
                    break;
                }
                case 5: {
                    result = new Integer(in.readInt());
                    break;
                }
                case 6: {
                    result = new Long(in.readLong());
                    break;
                }
                case 7: {
                    result = new Boolean(in.readBoolean());
                    break;
                }
                case 8: {
                    // Dates travel as their millisecond value from getTime, so a round trip keeps
                    // the instant and nothing else.
                    result = new Date(in.readLong());
                    break;
                }
                case 1000: {
                    // reconstruct a vector object
                    int length = in.readInt();
                    // Only negative counts are rejected; a large count is not capped and the loop
                    // keeps reading, so a truncated stream ends with an EOFException partway
                    // through.
                    if (length < 0) {
                        throw new IOException("Invalid vector length: " + length);
                    }
                    Vector vector = new Vector();
                    for (int i = 0; i < length; i++) {
                        // Elements are read recursively, so a vector can hold any supported type,
                        // including further vectors; nesting depth is limited only by the call
                        // stack.
                        Object nested = readObject(in);
                        vector.addElement(nested);
                    }
                    result = vector;
                    break;
                }
                case 1001: {
                    // reconstruct a hashtable object
                    int count = in.readInt();
                    if (count < 0) {
                        throw new IOException("Invalid hashtable size: " + count);
                    }
                    Hashtable table = new Hashtable();
                    for (int i = 0; i < count; i++) {
                        // Key then value, in the order writeObject emits them. A duplicate key
                        // keeps the later value, and because Hashtable rejects null, a tag 1 in
                        // either position makes put throw NullPointerException.
                        Object key = readObject(in);
                        Object value = readObject(in);
                        table.put(key, value);
                    }
                    result = table;
                    break;
                }
                case 1003: {
                    // reconstruct a ring queue object
                    int capacity = in.readInt();
                    int size = in.readInt();
                    // Capacity comes before size, matching writeObject; both are checked only for
                    // being negative.
                    if (capacity < 0 || size < 0) {
                        throw new IOException("Invalid ring queue size: " + capacity + "/" + size);
                    }
                    RingQueue queue = new RingQueue(capacity);
                    for (int i = 0; i < size; i++) {
                        Object nested = readObject(in);
                        // Elements are enqueued in stream order, which is the order the queue's
                        // elements() enumeration gave when it was written.
                        queue.enqueue(nested);
                    }
                    result = queue;
                    break;
                }
                case 1002: {
                    // The class ID selects which Persistable to create; it must equal the
                    // getTypeCode value that writeObject wrote for that class.
                    short classId = in.readShort();
                    // looked up before the instance is created; result unused
                    StoreManager.getInstance().getCallback();
                    
                    // Each case builds an instance through its constructor with fixed arguments,
                    // and readFrom below then reads the instance's fields from the stream directly
                    // after the class ID.
                    switch (classId) {
                        // 0x0
                        case 0: {
                            result = new ContentVariantGroup(" ", " ");
                            break;
                        }
                        case 1: {
                            result = new AdConfig(" ", " ");
                            break;
                        }
                        case 2: {
                            result = new SyncRequest(" ", " ");
                            break;
                        }
                        case 3: {
                            result = new AccountInfo(" ", " ");
                            break;
                        }
                        case 4: {
                            result = new ItemKey(" ", " ", null);
                            break;
                        }
                        case 5: {
                            result = new Variant(" ", " ");
                            break;
                        }
                        case 6: {
                            result = new Uri(" ", null);
                            break;
                        }
                        case 7: {
                            result = new Cookie("");
                            break;
                        }
                        case 8: {
                            result = new ServerSession("");
                            break;
                        }
                        case 9: {
                            result = new TagSet(" ", " ", " ", " ", new Date(0));
                            break;
                        }

                        // 0x10
                        case 16: {
                            result = new AdRecord(0, new ObjectList());
                            break;
                        }
                        case 17: {
                            result = new ObjectList();
                            break;
                        }
                        case 18: {
                            result = new CounterRecord(" ", " ");
                            break;
                        }
                        case 19: {
                            result = new MatchRule(" ");
                            break;
                        }

                        // 0x1000
                        case 4097: {
                            result = new ContentInfo(" ", " ");
                            break;
                        }
                        case 4098: {
                            result = new DownloadItem(" ", " ");
                            break;
                        }
                        case 4099: {
                            result = new AppDescriptor();
                            break;
                        }
                        case 4100: {
                            result = new ExtendedUri(" ", " ");
                            break;
                        }
                        case 4101: {
                            result = new PurchaseOption(" ", " ");
                            break;
                        }
                        case 4102: {
                            result = new PaymentMethod();
                            break;
                        }
                        case 4103: {
                            result = new Callback2();
                            break;
                        }
                        // 0x2000
                        case 8194: {
                            result = new Namespace();
                            break;
                        }
                        case 8195: {
                            result = new CachedResource();
                            break;
                        }
                        case 8196: {
                            result = new Settings();
                            break;
                        }
                        case 8197: {
                            result = new ServiceNamespace(" ", " ");
                            break;
                        }
                        case 8198: {
                            result = new SubscriptionStatus(null);
                            break;
                        }
                        // 0x3000
                        case 12288: {
                            result = new TreeNode(" ", " ");
                            break;
                        }
                        case 12289: {
                            result = new CodedRecord(" ", " ", " ", (short) 0);
                            break;
                        }
                        // 0x5000
                        case 20480: {
                            result = new InteractionElement(" ", " ");
                            break;
                        }
                        case 20481: {
                            result = new InteractionChallenge(" ", " ");
                            break;
                        }
                        case 20482: {
                            result = new FormField();
                            break;
                        }
                        case 20483: {
                            result = new PropertyEntry();
                            break;
                        }
                        // 0x6000
                        case 24576: {
                            result = new LogManager();
                            break;
                        }
                        case 24577: {
                            result = new EventLog();
                            break;
                        }
                        case 24578: {
                            result = new StringTriple();
                            break;
                        }
                        case 24579: {
                            result = new StpEventRecord();
                            break;
                        }
                        // 0x7000
                        case 28673: {
                            result = new NamedContentSource();
                            break;
                        }
                        default:
                            // IDs without a case throw IllegalArgumentException, including those
                            // in the gaps between the numbered groups, such as 10 to 15. That
                            // exception is unchecked, so callers that catch only IOException will
                            // not catch it.
                            throw new IllegalArgumentException("Invalid class ID: " + classId);
                    }

                    // The cast requires every class created above to implement Persistable.
                    // readFrom must consume exactly the bytes its writeTo produced, or every value
                    // read after it will be misaligned.
                    Persistable item = (Persistable) result;
                    
                    /* decode class fields */
                    item.readFrom(in);
                    
                    break;
                }

                default:
                    // Unknown top-level tags throw an IOException with no message.
                    throw new IOException();
        }
        return result;
    }

    /**
     * Write a supported object to the given stream.
     * @param obj the serializable object
     * @param out stream to write to
     * @throws IOException if streaming issue occurs
     */
    public static void writeObject(Object obj, DataOutputStream out) throws IOException {
        // Null is tested first because instanceof is false for null, so null would otherwise reach
        // the IllegalArgumentException at the end.
        if (obj == null) {
            out.writeShort(1);
            return;
        }
        // The checks run from value types to Persistable last, so an object that is both a Vector,
        // Hashtable or RingQueue and a Persistable is written as the collection.
        if (obj instanceof String) {
            out.writeShort(2);
            String value = (String) obj;
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes,
            // and the tag already written stays in the stream.
            out.writeUTF(value);
            return;
        }
        if (obj instanceof Byte) {
            out.writeShort(3);
            out.writeByte(((Byte) obj).byteValue());
            return;
        }
        if (obj instanceof Short) {
            out.writeShort(4);
            out.writeShort(((Short) obj).shortValue());
            return;
        }
        if (obj instanceof Integer) {
            // For example, Integer 5 is written as the six bytes 00 05 00 00 00 05: tag 5, then
            // the four-byte int.
            out.writeShort(5);
            out.writeInt(((Integer) obj).intValue());
            return;
        }
        if (obj instanceof Long) {
            out.writeShort(6);
            out.writeLong(((Long) obj).longValue());
            return;
        }
        if (obj instanceof Boolean) {
            out.writeShort(7);
            out.writeBoolean(((Boolean) obj).booleanValue());
            return;
        }
        if (obj instanceof Date) {
            out.writeShort(8);
            out.writeLong(((Date) obj).getTime());
            return;
        }
        if (obj instanceof Vector) {
            // nested object list
            out.writeShort(1000);
            Vector vector = (Vector) obj;
            // The size is written before the elements. A Vector holding the single String "a"
            // becomes 03 E8 (tag 1000), 00 00 00 01, 00 02, 00 01 61.
            out.writeInt(vector.size());
            for (Enumeration e = vector.elements(); e.hasMoreElements();) {
                Object item = e.nextElement();
                writeObject(item, out);
            }
            return;
        }
        if (obj instanceof Hashtable) {
            // flat hashtable object list
            out.writeShort(1001);
            Hashtable table = (Hashtable) obj;
            out.writeInt(table.size());
            // Each key is followed directly by its value, the order readObject expects. Hashtable
            // enumeration order is not fixed, so two encodings of equal tables may differ byte for
            // byte.
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object value = table.get(key);
                writeObject(key, out);
                writeObject(value, out);
            }
            return;
        }
        if (obj instanceof RingQueue) {
            // ring queue
            out.writeShort(1003);
            RingQueue queue = (RingQueue) obj;
            // Capacity is written so that readObject can rebuild a queue of the same capacity
            // before enqueuing size elements.
            out.writeInt(queue.capacity());
            out.writeInt(queue.size());
            for (Enumeration e = queue.elements(); e.hasMoreElements();) {
                Object item = e.nextElement();
                writeObject(item, out);
            }
            return;
        }
        if (obj instanceof Persistable) {
            Persistable item = (Persistable) obj;
            // write class tag first
            out.writeShort(1002);
            // The type code must match a case in readObject's class ID switch, and writeTo must
            // write exactly what that class's readFrom reads back.
            out.writeShort(item.getTypeCode());
            // write subclass data
            item.writeTo(out);
            return;
        }
        // Unsupported types throw IllegalArgumentException. Inside a collection, the tag, count
        // and earlier elements are already written, so the stream is left partly written.
        throw new IllegalArgumentException();
    }
}
