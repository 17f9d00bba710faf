import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * SkinManager.
 *
 */
public final class SkinManager implements AppCallback, CommandListener2 {
    /**
     * Instance.
     */
    private static SkinManager instance;
    /**
     * Skin.
     */
    private Skin activeSkin;
    private Skin pendingSkin;

    private boolean loaded = false;

    /**
     * Skin downloader.
     */
    private SkinDownloader downloader = null;

    private boolean fromUser;
    private AppCallback listener;
    private Alert2 progressDialog = null;
    private Vector pending = null;
    private boolean cancelled = false;

    /**
     * Returns instance.
     * 
     * @return Instance.
     */
    public static SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
            // pending must exist before initActive, and initActive relies on instance already
            // being set.
            instance.pending = new Vector();
            initActive();
        }

        return instance;
    }

    /**
     * Creates a new <code>SkinManager</code> instance.
     */
    private SkinManager() {
        // nop
    }

    /**
     * Resets skins.
     */
    public static void reset() {
        Vector stores;
        Enumeration enumeration;
        String key;

        stores = StoreManager.getInstance().listStores();
        enumeration = stores.elements();

        while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();

            // Every store whose key starts with the prefix used by skinKey is deleted, covering
            // skin data and its resources.
            if (key.startsWith("SKIN")) {
                StoreManager.getInstance().delete(key);
            }
        }

        Settings.set((short) 110, "_preinstalled");
        Settings.set((short) 112, "");

        initActive();
    }

    /**
     * Loads saved skin.
     * 
     * @param name
     *            Skin name.
     * @param vrt
     *            Skin variant.
     * @return Skin.
     */
    private static Skin loadSkin(String name, String vrt) {
        byte[] b;
        Skin s;
        DataInputStream dis = null;

        try {
            b = StoreManager.getInstance().loadBytes(skinKey(name, vrt));
            s = new Skin(name, vrt);
            dis = new DataInputStream(new ByteArrayInputStream(b));
            s.load(dis);
            return s;
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(dis);
        }
    }

    /**
     * Initializes saved skin.
     */
    private static void initActive() {
        Skin skin;

        skin = loadSkin(
                Settings.getString((short) 110),
                Settings.getString((short) 112));

        // A missing or unreadable saved skin falls back to the bundled one; the pending skin
        // starts equal to the active skin.
        if (skin == null) {
            instance.activeSkin = instance.loadDefaultSkin();
        } else {
            instance.activeSkin = skin;
        }
        instance.pendingSkin = instance.activeSkin;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void markLoaded() {
        this.loaded = true;
    }
    /**
     * Returns skin.
     * 
     * @return Skin.
     */
    public final Skin getActiveSkin() {
        return this.activeSkin;
    }

    /**
     * Returns pending skin.
     */
    public final Skin getPendingSkin() {
        return this.pendingSkin;
    }

    /**
     * Loads default skin.
     * 
     * @return Default skin instance.
     */
    private Skin loadDefaultSkin() {
        String skinName;
        String variant;
        Skin skin;
        InputStream in = null;
        DataInputStream dis = null;

        skinName = Settings.getString((short) 111);

        if (skinName == null) {
            skinName = "/resource/skin.skin";
        }

        variant = Settings.getString((short) 110);

        if (variant == null) {
            variant = "_preinstalled";
        }

        // A second initDefaults call rewrites the same defaults; getActiveSkin may still be null
        // here, so inheriting is skipped.
        skin = new Skin(variant, "");
        skin.initDefaults();

        try {
            in = getClass().getResourceAsStream(skinName);
            dis = new DataInputStream(in);
            skin.load(dis);
        } catch (Exception e) {
            // Failing to read the bundled skin is fatal, since there is nothing left to fall back
            // on.
            throw new IllegalStateException();
        } finally {
            StreamUtils.closeQuietly(dis);
            StreamUtils.closeQuietly(in);
        }

        return skin;
    }

    /**
     * Returns store key for skin data.
     * 
     * @param skin
     *            Skin name.
     * @param vrt
     *            Variant.
     * @return Store key.
     */
    public static String skinKey(String skin, String vrt) {
        return new StringBuffer()
                .append("SKIN")
                .append(Integer.toHexString(skin.hashCode()))
                .append(Integer.toHexString(vrt.hashCode()))
                .append(",")
                .toString();
    }

    /**
     * Returns store key for resource.
     * 
     * @param skin
     *            Skin name.
     * @param vrt
     *            Variant.
     * @param id
     *            Resource ID.
     * @return Store key.
     */
    public static String resourceKey(String skin, String vrt, Object id) {
        String prefix;

        if (id instanceof Short) {
            prefix = "i";
        } else {
            prefix = "d";
        }

        return new StringBuffer()
                .append(skinKey(skin, vrt))
                .append(prefix)
                .append(Integer.toHexString(id.hashCode()))
                .toString();
    }

    /**
     * Loads cached skin or downloads new one.
     * 
     * @param skin
     *            Skin name.
     * @param variant
     *            Skin variant.
     * @param cb
     *            Callback.
     * @return <code>true</code> if skin was loaded; <code>false</code> if
     *         async download started.
     */
    public final boolean load(String skin, String variant, AppCallback cb) {
        Skin skinObj;

        this.fromUser = true;
        this.listener = cb;

        // The preinstalled skin with an empty variant is always present and is applied from the
        // bundled resource.
        if (skin.equals("_preinstalled") && variant.length() == 0) {
            Settings.set((short) 110, "_preinstalled");
            applySkin(loadDefaultSkin());
            return true;
        }

        skinObj = loadSkin(skin, variant);

        if (skinObj == null) {
            // A request already downloading returns false without starting a second download.
            if (this.pending.contains(skin + variant)) {
                return false;
            }

            this.pending.addElement(skin + variant);
            this.downloader = new SkinDownloader(skin, variant, this, true);
            this.progressDialog = ScreenDialog.showPanelWithListener(
                    Strings.get(376),
                    0,
                    this);
            this.downloader.start();

            return false;
        }

        applySkin(skinObj);

        return true;
    }

    /**
     * Loads the cached skin given by the parameters as pending skin, or
     * starts its asynchronous download.
     * @param skin
     *      skin name.
     * @param variant
     *      skin variant. 
     * @param cb
     *      callback.
     * @return <code>true</code> if skin was available and loaded,
     *      or a parameter was <code>null</code>;
     *      <code>false</code> if async download started.
     */
    public final boolean download(String skin, String variant, AppCallback cb) {
        Skin skinObj;
        if (skin == null || variant == null) {
            this.pendingSkin = this.activeSkin;
            return true;
        }

        this.fromUser = false;
        this.listener = cb;

        skinObj = loadSkin(skin, variant);

        if (skinObj == null) {
            if (this.pending.contains(skin + variant)) {
                return false;
            }

            this.pending.addElement(skin + variant);
            this.downloader = new SkinDownloader(skin, variant, this, false);
            this.progressDialog = ScreenDialog.showPanelWithListener(
                    Strings.get(376),
                    0,
                    this);
            this.downloader.start();

            return false;
        }

        applySkin(skinObj);

        return true;
    }

    /**
     * Applies skin.
     * 
     * @param skin
     *            Skin.
     */
    private void applySkin(Skin skin) {
        if (this.fromUser) {
            // The pending skin follows the new active skin only if it was not already set apart
            // from it.
            boolean wasPending = this.activeSkin == this.pendingSkin;
            this.activeSkin = skin;
            if (wasPending) {
                this.pendingSkin = skin;
            }
            Settings.set((short) 110, skin.getSkinName());
            Settings.set((short) 112, skin.getVariant());
            Settings.save();
        } else {
            this.pendingSkin = skin;
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void handleConfig(Skin skin) {
        this.pending.removeElement(skin.getSkinName() + skin.getVariant());
        this.applySkin(skin);

        if (this.listener != null) {
            this.listener.handleConfig(skin);
        }

        ScreenManager.getInstance().remove(this.progressDialog);
        ScreenDialog.hideWaitScreen();
        cancelled = false;
    }

    /**
     * {@inheritDoc}
     */
    public final void handleEntry(String skin, String variant) {
        this.pending.removeElement(skin + variant);
        if (cancelled) {
            ScreenDialog.showError(Strings.get(147));
        } else {
            ScreenDialog.showInfo(Strings.get(377));
        }

        if (this.listener != null) {
            this.listener.handleEntry(skin, variant);
        }

        ScreenManager.getInstance().remove(this.progressDialog);
        ScreenDialog.hideWaitScreen();
        cancelled = false;
    }

    /**
     * {@inheritDoc}
     */
    public final void onCommand(CommandSpec spec, Displayable next) {
        if (spec == MainCommands.SEARCH_ACTION) {
            // The cancelled flag makes handleEntry show an error instead of the info message.
            this.cancelled = true;
            ScreenDialog.showWaitScreen();
            this.downloader.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onKey(short key, Displayable next) {
        // nop
    }
}
