import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Presents items as grid cells.
 */
public final class ItemCellView extends GridView
    implements ContentSource, Stoppable {
    /** The container. */
    private TreeNode item;
    /** Items displayed. */
    private Vector items;
    /** Suppressed tag mark: 0 none, 1 the "new" mark, 2 the "hot" mark. */
    private byte filter = 0;
    /** List, single line etc. */
    private short displayMode;

    /**
     * Creates empty object.
     *
     * @param owner the parent
     */
    public ItemCellView(final Widget owner, final int x, final int y, final short pmode) {
        super(owner);
        displayMode = pmode;
        setGridSize(x, y);
    }

    /**
     * Determines what icons must be filtered. The icons are not filtered by
     * default.
     *
     * @param mod the filter mode, 0 to 2
     */
    public final void setFilter(final byte mod) {
        // Accepts only 0, 1 or 2 and throws otherwise.
        if (mod < 0 || mod > 2) {
            throw new IllegalArgumentException();
        }
        filter = mod;
    }

    /**
     * New content is set in.
     *
     * @param newOwner the container
     * @param newList the child items
     */
    public final void setItems(final TreeNode newOwner, final Vector newList) {
        item = newOwner;
        items = newList;

        // The grid is repainted so the new items show.
        invalidate(); // force repaint
    }

    /**
     * Gets parent item.
     *
     * @return the parent item
     */
    public final TreeNode getOwner() {
        return item;
    }

    /**
     * Enumerates items are displayed.
     *
     * @return a vector with Tagitem-s
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * Gets the number of items currently installed.
     *
     * @return the number of items
     */
    public final int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    /**
     * Paints a grid cell.
     *
     * @param g graphics to render to
     * @param theme style settings
     * @param i container index
     * @param hl draw with highlight
     * @param cw the width of the tile
     * @param ch the height of the tile
     */
    @Override
    public final void paintCell(final Graphics g,
                          final Skin theme,
                          final int i,
                          final boolean hl,
                          final int cw, final int ch) {
        if (items == null) {
            return;
        }
        // The element may be null, and tag marks and tag lookups are skipped for it.
        TreeNode tk = (TreeNode) items.elementAt(i);

        Bitmap validatorImage;
        Bitmap topIconImage;
        Bitmap ins;

        ContentSpec info;
        info = HistoryNavigator2.forPage(tk);
        int w = 32;
        int h = 32;

        ins = loadThumbnail(info, w, h, this);

        // //////////////////// top icon generation

        // Does the item have a tag mark?
        topIconImage = null;
        if (tk != null) {
            boolean isItemNew = TagCache.getInstance().findItem("new", tk.toLocator()) != null;
            boolean isItemHot = TagCache.getInstance().findItem("hot", tk.toLocator()) != null;

            // The new mark takes precedence. The hot mark is only considered if no new icon was
            // set.
            if (isItemNew && filter != 1) {
                topIconImage = theme.getImage((short) 232);
            }
            if (topIconImage == null) {
                if (isItemHot && filter != 2) {
                    topIconImage = theme.getImage((short) 233);
                }
            }
        }

        // /////////////////// validator icon generation

        validatorImage = null;
        if (info instanceof AdConfig) {
            validatorImage = theme.getImage((short) 412);
        } else if (info instanceof ContentVariantGroup) {
            ContentVariantGroup pwg = (ContentVariantGroup) info;
            Vector variants = pwg.getVariants();
            Callback2 cache;
            // A purchase record is looked up only when the group has variants. If a record exists
            // but no validator icon was chosen, the default 204 icon is used.
            if (variants.size() > 0 && (cache = PurchaseCache.load(info.getKey())) != null) {
                if (cache.getItemList().size() != 0 || cache.getUri() != null) {
                    String uri;
                    uri = cache.getContentPath();
                    if (Encoder.isBlank(uri)) {
                        uri = cache.getUri() == null ? null : cache.getUri().getUri();
                    }
                    // For unlimited purchases the icon depends on the active suite. It is 209 when
                    // some content version is greater than the required version, and 208
                    // otherwise.
                    if (cache.hasContentId()) {
                        if (SuiteInfo.isSuiteActive(cache.getContentId())) {
                            if (matchesRequirement(pwg, cache.getProductId())) {
                                validatorImage = theme.getImage((short) 209);
                            } else {
                                validatorImage = theme.getImage((short) 208);
                            }
                        }
                    } else {
                        if (uri != null) {
                            MimeValidator.init();
                            if (MimeValidator.validate(uri)) {
                                validatorImage = theme.getImage((short) 208);
                            }
                        }
                    }
                }
                if (validatorImage == null) {
                    validatorImage = theme.getImage((short) 204);
                }
            }
            // The linked-entry icon applies only when no other validator icon was chosen.
            if (validatorImage == null) {
                if (AppStartupTask.hasLinkedEntry(pwg)) {
                    validatorImage = theme.getImage((short) 210);
                }
            }
        }

        int gap = theme.getInt((short) 117, 55);
        // A single column draws rows in the current display mode. More columns draw tiles with
        // icons above a name line.
        if (getColumns() == 1) {
            if (displayMode == 0) {
                if (info instanceof NamedContentSource) {
                    NamedContentSource sn = (NamedContentSource) info;
                    Bitmap icon = sn.bindListener(this);
                    PrivateStorageCleaner.setActiveSession(sn);
                    RowPainter.paintBackground(g, theme, hl, cw, ch);
                    RowPainter.paintIcons(g, icon, null, cw / 2, ch / 2, cw, ch);
                } else {
                    RowPainter.paintRow(g, theme, hl, cw, ch, ins, topIconImage,
                                        validatorImage, info.getTitle(), null, info.getSubtitle(), gap);
                }
            } else if (displayMode == 1) {
                if (tk != null && tk.getKind() == 1) {
                    int baseLang = tk.getOrder();
                    // The order value picks the message: message 339 when it equals 1 and message
                    // 338 otherwise.
                    String text = Strings.getMessageWithArgs((baseLang == 1) ? 339 : 338, new String[] { AppStartupTask.encodeNumber(baseLang) });
                    RowPainter.paintRow(g, theme, hl, cw, ch, ins, topIconImage, validatorImage, info.getTitle(), text, null, 0);
                } else {
                    RowPainter.paintRow(g, theme, hl, cw, ch, ins, topIconImage, validatorImage, info.getTitle(), null, info.getSubtitle(), gap);
                }
            } else if (displayMode == 2) {
                if (tk != null) {
                    TagCache.getInstance().remember(tk.toLocator());
                }
                String descriptionText = "";
                TagSet tk2 = (tk == null) ? null : TagCache.getInstance().findEntry(tk.toLocator());
                // Any failure while resolving the description leaves it empty, so the row still
                // draws.
                try {
                    if (tk2 != null) {
                        TreeNode tk3 = StoreRegistry.getStringStore().findEntry(tk2.getItems().get(1));
                        if ((tk3 != null) && (tk3.getData() != null)) {
                            ContentSpec cs2 = (ContentSpec) StoreRegistry.getMdStore().lookup(tk3.getData());
                            if (cs2 != null) {
                                descriptionText = cs2.getTitle();
                            }
                        }
                    }
                } catch (Exception e) {
                    descriptionText = "";
                }
                RowPainter.paintRow(g, theme, hl, cw, ch, ins, topIconImage, validatorImage, info.getTitle(), descriptionText, info.getSubtitle(), gap);
            }
        } else {
            final String name = info.getTitle();
            Bitmap insignia = ins;
            // In tile mode the tag mark is drawn in the second icon slot, and the validator icon
            // is not shown.
            Bitmap validator = topIconImage;
            RowPainter.paintBackground(g, theme, hl, cw, ch);
            TextRenderer nametr;
            // Use different style for text
            short nameStyleId = (hl) ? (short) 405 : (short) 403;
            nametr = theme.getStyle(nameStyleId);
            int lineHeight = nametr.getLineHeight();
            // The icons take the space above the name line.
            int iconHeight = ch - lineHeight - 1 - 2;
            int iconWidth = cw - 4;
            RowPainter.paintIcons(g, insignia, validator,
                                  iconWidth / 2 + 2,
                                  iconHeight / 2 + 2,
                                  iconWidth, iconHeight);

            if (name != null) {
                nametr.drawWrapped(g, name, cw / 2, ch - lineHeight - 1, cw - 1 - 1, lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Loads a thumbnail.
     *
     * @param cs content source
     * @param tw preferred width
     * @param th preferred height
     * @param st caller to register for resume and stop callbacks
     * @return null if unavailable, otherwise the loaded image
     */
    public static Bitmap loadThumbnail(final ContentSpec cs,
                                       final int tw,
                                       final int th,
                                       final Stoppable st) {
        Bitmap rv = null;
        // Returns null when the source yields no resource. Loading may finish later through the
        // stop callback.
        CachedResource t = cs.loadContent(st, tw, th, true);
        if (t != null) {
            rv = t.getContent();
        }
        return rv;
    }

    /**
     * Checks if any content file of the item has a version greater than the
     * given one.
     *
     * @param pwg the reference to the item descriptor
     * @param ver the version to check
     * @return <code>true</code> if above, <code>false</code> otherwise
     */
    private static boolean matchesRequirement(final ContentVariantGroup pwg,
            final String ver) {
        // A null required version never matches.
        if (ver == null) {
            return false;
        }
        Vector variants = pwg.getVariants();
        int i = 0;
        while (variants != null && i < variants.size()) {
            Variant va = (Variant) variants.elementAt(i);
            ItemKey key = va.getDefaultOption();
            if (key != null) {
                ContentInfo contentInfo = (ContentInfo)
                                 StoreRegistry.getCiStore().lookup(key);
                if (contentInfo != null) {
                    Enumeration e = contentInfo.getItems().elements();
                    while (e != null && e.hasMoreElements()) {
                        AppDescriptor md = (AppDescriptor) e.nextElement();
                        String msv = md.getVersion();
                        try {
                            // Versions that cannot be parsed are skipped, and the search goes on
                            // to the next item.
                            if (isVersionGreater(msv, ver)) {
                                return true;
                            }
                        } catch (NumberFormatException nfe) {
                            // Ignore unparsable versions
                        }
                    }
                }
            }
            ++i;
        }
        return false;
    }

    /**
     * Checks if one version string is greater than the other.
     *
     * @param required the version that must be greater
     * @param current the version to compare against
     * @return true if greater, false otherwise
     */
    private static boolean isVersionGreater(final String required, final String current) {
        String srcVer = current;
        String dstVer = required;

        Vector dstFields = splitBy(dstVer, ".");
        Vector srcFields = splitBy(srcVer, ".");
        for (int i = 0; i < srcFields.size() && dstFields.size() > i; ++i) {
            try {
                int dstValue = Integer.parseInt((String) dstFields.elementAt(i));
                int srcValue = Integer.parseInt((String) srcFields.elementAt(i));
                if (dstValue > srcValue) {
                    return true;
                }
                if (dstValue < srcValue) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                // There was a non-numeric character in the version
                // string. Simply ignore it.
            }
        }
        return false;
    }

    /**
     * Splits a character string by another.
     *
     * @param cstring the character string to split
     * @param marker the character to split by
     * @return a vector with the pieces
     */
    private static Vector splitBy(final String cstring, final String marker) {
        Vector rv = new Vector();
        String src = cstring;
        while (src.indexOf(marker) != -1) {
            // Store first part and remove it from the string
            rv.addElement(src.substring(0, src.indexOf(marker)));
            src = src.substring(src.indexOf(marker) + 1, src.length());
        }
        rv.addElement(src); // Add the last item
        return rv;
    }

    //
    // From Stoppable
    //

    /**
     * Stops the paint.
     */
    public final void stop() {
        refresh();
    }

    /**
     * Selects a content by page locator.
     *
     * @param selected the locator to find
     */
    public final void setKey(final ItemKey selected) {
        if (selected == null) {
            setIndex(0);
            return;
        }
        if (items == null) {
            return;
        }
        int i = 0;
        TreeNode tk;
        int pos = 0;
        for (i = 0; i < items.size(); ++i) {
            tk = (TreeNode) items.elementAt(i);
            if (tk != null) {
                if (selected.equals(tk.toLocator())) {
                    pos = i;
                    break;
                }
            }
        }
        setIndex(pos);
    }
}
