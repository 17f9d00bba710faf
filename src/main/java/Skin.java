/*
 * Holds one skin's settings in hashtables keyed by boxed Short ids: plain values (colours, sizes,
 * text renderers, int arrays), resource slots, aliases and resource names. The constructor first
 * fills display-derived defaults and inherits some entries from the currently active skin. load
 * then parses a tagged binary stream whose entries override those defaults. Reads such as getValue
 * fall back to the active skin when an id is missing here. Images are decoded on each request from
 * inline bytes, a record-store entry or a classpath resource, and can be rescaled to a target
 * size.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * Skin.
 *
 */
public final class Skin {
    /**
     * Default image width.
     */
    private static int defaultWidth = 48;

    /**
     * Default image height.
     */
    private static int defaultHeight = 48;

    /**
     * Skin name.
     */
    private String skinName;

    /**
     * Skin variant.
     */
    private String variant;

    /**
     * Values.
     */
    private Hashtable values;

    /**
     * Aliases.
     */
    private Hashtable aliases;

    /**
     * Resource id vs resource name.
     */
    private Hashtable resourceNames;

    /**
     * Resource id vs path, id, or image (content).
     */
    private Hashtable resources;

    /**
     * Creates a new <code>Skin</code> instance.
     * 
     * @param skin
     *            Skin name.
     * @param vrt
     *            Skin variant.
     */
    public Skin(final String skin, final String vrt) {
        // The numbers are only initial capacities; the tables grow as load adds entries.
        this.values = new Hashtable(40);
        this.aliases = new Hashtable(10);
        this.resourceNames = new Hashtable(10);
        this.resources = new Hashtable(10);
        this.skinName = skin;
        this.variant = vrt;
        // Defaults go in before any load call, so every entry read later simply overwrites the
        // default with the same id.
        initDefaults();
    }

    /**
     * Returns skin name.
     * 
     * @return Skin name.
     */
    public final String getSkinName() {
        return this.skinName;
    }

    /**
     * Returns skin variant.
     * 
     * @return Skin variant.
     */
    public final String getVariant() {
        return this.variant;
    }

    /**
     * Returns value.
     * 
     * @param id
     *            Value ID.
     * @return Value, may be <code>null</code>.
     */
    public final Object getValue(short id) {
        Object value;

        // A new Short matches stored keys because Short compares by value, not identity.
        value = values.get(new Short(id));

        // The fallback goes one level only: on the active skin itself the condition is false, so a
        // missing id there yields null.
        if (value == null &&
                this != SkinManager.getInstance().getActiveSkin()) {
            value = SkinManager.getInstance().getActiveSkin().getValue(id);
        }

        return value;
    }

    /**
     * Returns integer value.
     * 
     * @param id
     *            Value ID.
     * @param defaultValue
     *            Default value.
     * @return Integer value.
     */
    public final int getInt(short id, int defaultValue) {
        Object value;

        value = getValue(id);

        // Missing values and values of other types, such as Boolean or String entries, both give
        // defaultValue.
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }

        return defaultValue;
    }

    /**
     * Returns style.
     * 
     * @param id
     *            Value ID.
     * @return Style, or <code>null</code>.
     */
    public final TextRenderer getStyle(short id) {
        Object value;

        value = getValue(id);

        // Any other stored type, including int arrays and Integers, gives null instead of a
        // ClassCastException.
        if (value instanceof TextRenderer) {
            return (TextRenderer)value;
        } else {
            return null;
        }
    }

    /**
     * Returns resources that have only a string entry.
     * 
     * @return Map of resource IDs to their string entries.
     */
    public final Hashtable getStrings() {
        Hashtable strings;
        Enumeration enumeration;
        Object key;
        Object[] res;

        // A slot is included only when it has neither a classpath path in slot 0 nor inline bytes
        // in slot 2 and its slot 1 is a String.
        strings = new Hashtable();
        enumeration = resources.keys();

        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement();
            res = (Object[])resources.get(key);

            if (res[2] != null || res[0] != null) {
                continue;
            }

            if (res[1] instanceof String) {
                strings.put(key, (String)res[1]);
            }
        }

        return strings;
    }

    /**
     * Loads image.
     * 
     * @param id
     *            Resource ID.
     * @param width
     *            Target width.
     * @param height
     *            Target height.
     * @param kind
     *            Image type.
     * @return Image, or <code>null</code> on failure.
     */
    public final Bitmap loadImage(short id, int width, int height, short kind) {
        // Only memory exhaustion is absorbed here; other failures are already turned into null by
        // decodeImage.
        try {
            return loadScaledImage(id, width, height, kind);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Loads scaled image.
     * 
     * @param id
     *            Resource ID.
     * @param width
     *            Target width.
     * @param height
     *            Target height.
     * @param kind
     *            Type of image.
     * @return Image.
     */
    public final Bitmap loadScaledImage(short id, int width, int height, short kind) {
        Bitmap image;

        image = getImage(id);

        // Scaling happens only when kind is nonzero, a real target size is given and it differs
        // from the image. For example, a 48x48 image requested at 32x32 with kind 2 goes through
        // ImageUtil.scaleImage, with kind 1 through Bitmap.scale, and any other kind is returned
        // unscaled.
        if (kind != 0 &&
                image != null && width != 0 && height != 0 &&
                (image.getWidth() != width || image.getHeight() != height)) {
            if (kind == 2) {
                image = ImageUtil.scaleImage(image, width, height);
            } else if (kind == 1) {
                image = image.scale(width, height);
            }
        }

        return image;
    }

    /**
     * Returns image.
     * 
     * @param id
     *            Image ID.
     * @return Image.
     */
    public final Bitmap getImage(final short id) {
        // Boxing as Short means only resources stored under a Short key are reachable here;
        // key-301 resources are stored under whatever object their field 1000 holds.
        return decodeImage((Object)new Short(id));
    }

    /**
     * Decodes image.
     * 
     * @param id
     *            Resource key.
     * @return Image.
     */
    private Bitmap decodeImage(Object id) {
        Bitmap bitmap = null;
        Object[] res;

        // Slot layout, as filled by storeResource: 0 is a classpath path, 1 a record-store entry
        // name, 2 inline image bytes.
        res = (Object[])resources.get(id);

        if (res == null) {
            return null;
        }

        byte[] buf = null;

        // Sources are tried in a fixed order (inline bytes, then the record store, then the
        // classpath), and the first one present is the only one used.
        if (res[2] instanceof byte[]) {
            buf = (byte[]) res[2];
        } else if (res[1] instanceof String) {
            try {
                // With a Short id, resourceKey builds the store key from this skin's name and
                // variant plus an "i" prefix and the id's hash, so the bytes must have been saved
                // under that exact key.
                buf = StoreManager.getInstance().loadBytes(
                        SkinManager.resourceKey(this.skinName, this.variant, id));
            } catch (StoreException e) {
                // A missing or unreadable store entry makes the whole lookup return null; the
                // classpath path is not tried as a fallback.
                buf = null;
            }
        } else if (res[0] instanceof String) {
            InputStream in = null;

            try {
                in = getClass().getResourceAsStream((String) res[0]);
                // getResourceAsStream returns null for an unknown path, which leaves buf null and
                // the result null.
                if (in != null) {
                    // Read to the end, whatever available() reports.
                    buf = StreamUtils.readBytes(in);
                }
            } catch (IOException e) {
                buf = null;
            }
        }

        // Any decoding exception yields null, so callers see a bad image the same way as a missing
        // one.
        try {
            if (buf != null) {
                bitmap = ImageUtil.loadImage(buf, null);
            }
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }
    
    /**
     * Boxes both key and value, since Hashtable stores only objects.
     */
    private void putInt(short key, int value) {
        values.put(new Short(key), new Integer(value));
    }

    /**
     * Utility function to copy the resource with the given key from the given
     * skin object into this object.
     * @param key a resource key
     * @param source a Skin object having the resource to copy
     */
    private void copyResource(Object key, Skin source) {
        // The same slot array object is put into this table, so both skins share it.
        if (source != null) {
            Object value = source.resources.get(key);

            if (value != null) {
                resources.put(key, value);
            }
        }
    }
    /**
     * Initializes default values.
     */
    public final void initDefaults() {
        // Runs from the constructor, before load. When SkinManager builds its first skin, the
        // active skin is still null, so only colours and fonts are set in that case.
        Display display;
        int background;
        int text;
        int border;
        int selBg;
        int focus;

        // Colours come from the device's current display palette, so defaults differ from one
        // phone to another.
        display = ScreenManager.getInstance().getDisplay();
        background = display.getColor(Display.COLOR_BACKGROUND);
        text = display.getColor(Display.COLOR_FOREGROUND);
        display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        selBg = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        focus = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);

        // mix background with selection background
        border = ((((background & 0xff0000) + (selBg & 0xff0000)) / 2) & 0xff0000) +
                ((((background & 0x00ff00) + (selBg & 0x00ff00)) / 2) & 0x00ff00) +
                ((((background & 0x0000ff) + (selBg & 0x0000ff)) / 2) & 0x0000ff);

        // The foreground colour is stored under ids 100 and 150 and the background under 101, 151
        // and 155. Id 153 receives border, the per-channel average of background and selection
        // background; for instance, 0xFFFFFF and 0x0000FF give 0x7F7FFF, since each channel sum is
        // halved and masked back into its own byte.
        putInt((short) 100, text);
        putInt((short) 101, background);
        putInt((short) 102, defaultWidth);
        putInt((short) 103, defaultHeight);
        putInt((short) 104, selBg);
        putInt((short) 105, focus);
        putInt((short) 151, background);
        putInt((short) 150, text);
        putInt((short) 106, 0);
        putInt((short) 108, 0);
        putInt((short) 150, text);
        putInt((short) 151, background);
        putInt((short) 152, selBg);
        putInt((short) 153, border);
        putInt((short) 154, selBg);
        putInt((short) 155, background);

        TextRenderer mediumRegular;
        TextRenderer smallRegular;
        TextRenderer mediumBold;
        TextRenderer smallRegularAlt;
        TextRenderer mediumBoldAlt;

        // The same renderer instance is stored under several ids, so all of them share one font
        // object.
        mediumRegular = new TextRenderer(createFont(null, null, null), 0);
        smallRegular = new TextRenderer(createFont(null, "small", null), 0);
        mediumBold = new TextRenderer(createFont("bold", "medium", null), 0);
        // A separate instance with the same font as smallRegular, so ids 403 and 405 never share a
        // renderer object.
        smallRegularAlt = new TextRenderer(createFont(null, "small", null), 0);
        mediumBoldAlt = new TextRenderer(createFont("bold", "medium", null), 0);

        values.put(new Short((short) 400), mediumRegular);
        values.put(new Short((short) 401), mediumBold);
        values.put(new Short((short) 402), mediumBold);
        values.put(new Short((short) 403), smallRegular);
        values.put(new Short((short) 408), smallRegular);
        values.put(new Short((short) 409), smallRegular);
        values.put(new Short((short) 404), mediumRegular);
        values.put(new Short((short) 405), smallRegularAlt);
        values.put(new Short((short) 406), mediumRegular);
        values.put(new Short((short) 407), mediumBold);
        values.put(new Short((short) 410), mediumBold);
        values.put(new Short((short) 411), mediumBoldAlt);

        Skin activeSkin;

        activeSkin = SkinManager.getInstance().getActiveSkin();

        // Inheriting from the active skin lets a newly built skin keep these resources until its
        // own load replaces them.
        if (this != activeSkin && activeSkin != null) {
            // Only slots are copied, not image bytes, so a slot pointing into the record store
            // still resolves with this skin's own name and variant in decodeImage.
            copyResource(new Short((short) 203), activeSkin);
            copyResource(new Short((short) 204), activeSkin);
            copyResource(new Short((short) 218), activeSkin);
            copyResource(new Short((short) 219), activeSkin);
            copyResource(new Short((short) 208), activeSkin);
            copyResource(new Short((short) 209), activeSkin);
            copyResource(new Short((short) 210), activeSkin);
            copyResource(new Short((short) 211), activeSkin);
            copyResource(new Short((short) 212), activeSkin);
            copyResource(new Short((short) 213), activeSkin);
            copyResource(new Short((short) 214), activeSkin);
            copyResource(new Short((short) 215), activeSkin);
            copyResource(new Short((short) 216), activeSkin);
            copyResource(new Short((short) 217), activeSkin);

            Skin skin1;
            Skin skin2;

            skin1 = activeSkin;
            skin2 = this;

            if (skin1 != null) {
                Object value;

                // The int array is shared by reference with the active skin.
                value = skin1.values.get(new Short((short) 500));

                if (value != null) {
                    skin2.values.put(new Short((short) 500), value);
                }

                // getInt here reads the active skin's own table, and 9 and 6 are used when it has
                // no Integer stored.
                skin2.putInt(
                        (short) 509,
                        skin1.getInt((short) 509, 9));
                skin2.putInt(
                        (short) 508,
                        skin1.getInt((short) 508, 6));
            }

            // Looks in the resources table of the active skin, not its values table.
            copyResource(new Short((short) 507), activeSkin);
        }
    }

    /**
     * Loads from stream.
     * 
     * @param bytes
     *            Input stream.
     * @throws IOException
     *             On I/O failure.
     */
    public final void load(final DataInputStream bytes) throws IOException {
        String format;

        // The first UTF string acts as a format tag; any other tag is rejected before any entry is
        // read.
        format = bytes.readUTF();

        if (!"NCD_Skin_4.2".equals(format)) {
            throw new IOException("unsupported skin format");
        }

        // With no count limit, the top level reads until the stream reports no more bytes or an
        // unknown type tag stops it.
        readEntries(bytes, values, Integer.MAX_VALUE);
    }

    /**
     * Reads entries.
     * 
     * @param bytes
     *            Input stream.
     * @param table
     *            Table receiving the plain values.
     * @param count
     *            Entry count.
     * @throws IOException
     *             On I/O failure.
     */
    private void readEntries(
            final DataInputStream bytes,
            Hashtable table,
            int count) throws IOException {
        short key;
        short type;
        Object o;
        int length;
        int amt;
        byte[] b;
        short subtype;

        // For the byte array streams that SkinManager passes in, available() is the number of
        // unread bytes; nested calls also stop after count entries.
        while (bytes.available() > 0 && count > 0) {
            // Each entry is a key short, a type short, then a payload whose layout depends on the
            // type.
            key = bytes.readShort();
            type = bytes.readShort();
            o = null;

            switch (type) {
                case 0:
                    o = new Integer(bytes.readInt());
                    break;

                case 1:
                    o = new Boolean(bytes.readBoolean());
                    break;

                case 2:
                    o = bytes.readUTF();
                    break;

                case 3:
                    length = bytes.readInt();
                    // readBlock enforces the declared length and fails if the stream ends before
                    // it.
                    b = readBlock(bytes, length);
                    o = b;
                    break;

                case 4:
                    // A group is a subtype, an entry count and that many nested entries. They are
                    // read recursively into a scratch table and then interpreted by subtype.
                    subtype = bytes.readShort();
                    amt = bytes.readInt();

                    Hashtable t;

                    t = new Hashtable();
                    readEntries(bytes, t, amt);

                    try {
                        switch (subtype) {
                            case 0:
                                String fontStyle;
                                String fontSize;
                                String fontFace;
                                Font font;
                                Object size;
                                Object offs;
                                boolean hasOffset;
                                int sizePx;
                                int offsPx;
                                TextRenderer fmt;

                                // The font group uses ids 2000 to 2004 for size, style, face,
                                // pixel size and offset. A missing or non-String attribute gets
                                // the default in createFont.
                                fontStyle = (String)t.get(new Short((short) 2001));
                                fontSize = (String)t.get(new Short((short) 2000));
                                fontFace = (String)t.get(new Short((short) 2002));

                                font = createFont(fontStyle, fontSize, fontFace);
                                size = t.get(new Short((short) 2003));
                                offs = t.get(new Short((short) 2004));
                                // hasOffset tells an explicit offset of 0 apart from no offset
                                // entry at all.
                                hasOffset = offs instanceof Integer;

                                sizePx = size instanceof Integer ?
                                        ((Integer)size).intValue() : 0;
                                offsPx = hasOffset ? ((Integer)offs).intValue() : 0;

                                fmt = new TextRenderer(font, sizePx, offsPx, hasOffset);

                                // The renderer goes into values under the group's own key, not
                                // into the table passed in.
                                values.put(new Short(key), fmt);
                                break;

                            case 1:
                                // Key 301 marks a resource that carries its own id in field 1000;
                                // other resource groups are stored under the group key.
                                if (key == 301) {
                                    storeResource(t.get(
                                            new Short((short) 1000)), t);
                                } else {
                                    storeResource(new Short(key), t);
                                }

                                break;

                            case 2:
                                String stringName;

                                stringName = (String)t.get(new Short((short) 1006));

                                // A named entry maps the name to the field-1000 id; otherwise an
                                // alias is stored.
                                if (stringName != null) {
                                    resourceNames.put(
                                            stringName,
                                            t.get(new Short((short) 1000)));
                                } else {
                                    Object alias;

                                    alias = null;

                                    // Keys 303 and 304 are aliased under their own Short key. Any
                                    // other key uses field 1001 converted to a lowercase string,
                                    // and a missing 1001 throws NullPointerException, which skips
                                    // the group.
                                    if (key == 303 ||
                                            key == 304) {
                                        alias = new Short(key);
                                    } else {
                                        alias = t.get(
                                                new Short((short) 1001));
                                        alias = alias.toString();
                                        alias = ((String)alias).toLowerCase();
                                    }

                                    aliases.put(alias, t.get(
                                            new Short((short) 1000)));
                                }

                                break;

                            case 3:
                                int[] flap;

                                flap = new int[6];

                                // All six fields are read before anything is stored, so a missing
                                // one skips the group without touching values.
                                flap[0] = ((Integer)t.get(new Short(
                                        (short) 501))).intValue();
                                flap[1] = ((Integer)t.get(new Short(
                                        (short) 502))).intValue();
                                flap[2] = ((Integer)t.get(new Short(
                                        (short) 503))).intValue();
                                flap[3] = ((Integer)t.get(new Short(
                                        (short) 504))).intValue();
                                flap[4] = ((Integer)t.get(new Short(
                                        (short) 505))).intValue();
                                flap[5] = ((Integer)t.get(new Short(
                                        (short) 506))).intValue();
                                values.put(new Short((short) 500), flap);
                                // Hashtable rejects null values, so a missing 508 or 509 throws
                                // NullPointerException after 500 is already stored, leaving the
                                // later entries unset.
                                values.put(
                                        new Short((short) 508),
                                        t.get(new Short(
                                        (short) 508)));
                                values.put(
                                        new Short((short) 509),
                                        t.get(new Short(
                                        (short) 509)));
                                break;

                            case 4:
                                // As above, a missing 231 leaves 230 stored but skips 231.
                                values.put(new Short((short) 230),
                                        t.get(new Short((short) 230)));
                                values.put(new Short((short) 231),
                                        t.get(new Short((short) 231)));
                                break;
                        }
                    } catch (NullPointerException e) {
                        // entries with missing fields are skipped
                    }

                    // Groups leave o null, so nothing is put under their key in the caller's
                    // table.
                    break;

                default:
                    // An unknown type ends this level at once, without consuming a payload or
                    // decrementing count. Anything after it in the stream is not read at this
                    // level.
                    return;
            }

            // Groups count as one entry of the enclosing level, however many nested entries they
            // hold.
            --count;

            if (o != null) {
                // At the top level this is values; inside a group it is the scratch table read by
                // the subtype code.
                table.put(new Short(key), o);
            }
        }
    }

    /**
     * Reads a block of the given length, growing the buffer only as data
     * actually arrives.
     * 
     * @param in
     *            Input stream.
     * @param length
     *            Block length.
     * @return Block content.
     * @throws IOException
     *             On I/O failure or invalid length.
     */
    private static byte[] readBlock(final DataInputStream in, int length)
            throws IOException {
        // A negative length, e.g. from a corrupt entry, fails here instead of in the loop below.
        if (length < 0) {
            throw new IOException("invalid block length");
        }

        // Memory grows with the bytes actually read, not with the declared length. For example, a
        // length of 10000 is read in chunks of 4096, 4096 and 1808, and a truncated stream fails
        // in readFully before a full buffer is allocated.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Stores resource.
     * 
     * @param resourceId
     *            Resource ID used as table key.
     * @param table
     *            Resource data.
     */
    private void storeResource(Object resourceId, Hashtable table) {
        // A field of the wrong type makes its cast throw ClassCastException, which the group
        // handler does not catch.
        Object[] array = new Object[3];
        array[0] = (String)table.get(new Short((short) 1003));
        array[1] = (String)table.get(new Short((short) 1002));
        array[2] = (byte[])table.get(new Short((short) 1004));
        resources.put(resourceId, array);
    }

    /**
     * Creates font from text attributes.
     * 
     * @param style
     *            Font style.
     * @param size
     *            Font size.
     * @param face
     *            Font face.
     * @return Font.
     */
    private static Font createFont(String style, String size, String face) {
        // Despite their names, mona holds the size and tileSize the face; tileType holds the
        // style.
        int mona;
        int tileSize;
        int tileType;

        // Without a recognised attribute the font is medium, plain and proportional. Matching is
        // case-sensitive, so "Bold" keeps the plain style.
        mona = Font.SIZE_MEDIUM;
        tileType = Font.STYLE_PLAIN;
        tileSize = Font.FACE_PROPORTIONAL;

        if ("small".equals(size)) {
            mona = Font.SIZE_SMALL;
        } else if ("large".equals(size)) {
            mona = Font.SIZE_LARGE;
        }

        if ("bold".equals(style)) {
            tileType = Font.STYLE_BOLD;
        } else if ("italic".equals(style)) {
            tileType = Font.STYLE_ITALIC;
        }

        if ("monospaced".equals(face)) {
            tileSize = Font.FACE_MONOSPACE;
        } else if ("system".equals(face)) {
            tileSize = Font.FACE_SYSTEM;
        }

        // Font.getFont takes face, style and size in that order, which is why tileSize comes
        // first.
        return Font.getFont(tileSize, tileType, mona);
    }
}
