import java.util.Date;

/**
 * A utility class for keeping track of items to purchase and its various pieces of information such as
 * the entity of the request, its date, its purchase information and the pricing options available for
 * the purchase.
 */
public final class Purchase2 {
    private String description;

    private ContentVariantGroup item;

    private PurchaseOption purchaseOptions;
    private Triple purchaseInformation;
    private Callback2 entity = null;

    private boolean processed = false;

    /**
     * Constructs a new instance of <code>Purchase</code>.
     *
     * @param   item the item to purchase.
     * @exception   IllegalArgumentException    If the item is null
     */
    public Purchase2(final ContentVariantGroup item, final Callback2 ent, final String key) {
        if (item == null) {
            throw new IllegalArgumentException("Purchase:Constructor:item<null>");
        }

        // Store the entity
        // If no entity is passed in, create an entity for the item
        if (ent == null) {
            final ItemKey srvKey = item.getKey();

            final Callback2 cb = PurchaseCache.load(srvKey);

            if (cb != null) {
                // reuse the cached entity
                entity = cb;
            } else {
                // start up a new one
                entity = new Callback2(srvKey.getId(), srvKey.getNamespace());
            }

            // The key's extra field is set from the key argument before the key is stored on the
            // entity.
            srvKey.setExtra(key);

            // Service items store the key as a service key; all other items store it as a plain
            // key.
            if (item instanceof ServiceNamespace) {
                entity.setSubscriptionRef(srvKey);
            } else {
                entity.setEntityRef(srvKey);
            }
        } else {
           entity = ent;
        }

        this.item = item;
    }
    /**
     * Sets the variant of the entity.
     *
     * @param   variant the variant
     */
    public final void setEntityVariant(final Variant variant) {
        if (variant == null) {
            throw new IllegalArgumentException("Purchase:setEntityVariant:ev<null>");
        }

        entity.setVariant(variant);
    }
    /**
     * Set a date field in the entity.
     *
     * @param date A <code>Date</code> object.
     */
    public final void setDate(final Date date) {
        entity.setPurchaseDate(date);
    }
    /**
     * Sets the description.
     *
     * @param   desc    the description.
     */
    public final void setDescription(final String desc) {
        description = desc;
    }
    /**
     * Sets the purchase information.
     *
     * @param   purchaseInfo    the purchase information.
     * @exception   IllegalArgumentException    If purchaseInformation is null.
     */
    public final void setPurchaseInformation(final Triple purchaseInfo) {
        if (purchaseInfo == null) {
            throw new IllegalArgumentException("Purchase:addPurchaseInformation:PurchaseInformation<null>");
        }

        purchaseInformation = purchaseInfo;
    }

    /**
     * Adds a purchase option.
     *
     * @param   ref the reference key to the purchase option.
     * @exception   IllegalArgumentException    if ref is null.
     */
    public final void addPurchaseOption(final ItemKey ref) {
        if (ref == null) {
            throw new IllegalArgumentException("Purchase:addPurchaseOption:ref<null>");
        }

        // Each call replaces the purchase option; only the last one is kept.
        purchaseOptions = (PurchaseOption)StoreRegistry.getPoStore().load(ref);
        entity.setPurchaseOptionRef(ref);
    }

   public final void markProcessed() {
      processed = true;
   }

    /**
     * Returns a status code indicating whether this purchase object is valid.
     *
     * @return  0 if the purchase is valid, 3 without purchase information, 1 if the item ID does not
     *          match, 2 if the option code does not match or the purchase was processed, 6 if the
     *          parameters of the current option are missing or invalid.
     */
    public final short getStatus() {
        // Check if the purchase info is invalid.
        if (purchaseInformation == null) {
            return 3;
        }

        // Check if the purchase ID contained in the purchase info the same ID as the purchase's ID.
        if (!purchaseInformation.getTitle().equals("")) {
            if ((item.getId() == null) || !item.getId().equals(purchaseInformation.getTitle())) {
                return 1;
            }
        }

        // Check if the purchase request contained in the purchase info is the same as the pricing option code.
        if (!purchaseInformation.getBody().equals("")) {
            // This throws if purchase information has a body but no purchase option was added.
            if ((purchaseOptions.getId() == null) || !purchaseOptions.getId().equals(purchaseInformation.getBody())) {
                return 2;
            }
        }

        // A null option throws here, so getStatus needs a selected key and a purchase option that
        // finds a payment method.
        final PaymentMethod po = getCurrentOption();

        // State 0 requires valid parameters.
        if (po.getType() == 0) {
            if (po.getSmsInfo() == null) {
                return 6;
            }

            if (!AppStartupTask.allValid(po.getSmsInfo().keys())) {
                return 6;
            }
        }

        // A processed purchase reports 2 once and resets the flag.
        if (processed) {
           processed = false;
           return 2;
        }

        // The purchase was valid.
        return 0;
    }
    /**
     * Sets the key of the entity that will later become associated with this
     * purchase, once it is determined the user wants to acquire the item.
     *
     * @param   ref the entity key
     */
    public final void setEntityKey(final String ref) {
        entity.setDescription(ref);
    }
    /**
     * Returns the purchase information.
     *
     * @return  the purchase information.
     */
    public final Triple getPurchaseInformation() {
        return purchaseInformation;
    }

    /**
     * Returns the key for the entity this purchase is associated with.
     *
     * @return   the associated entity's key
     */
    public final String getEntityKey() {
        return entity.getDescription();
    }

    /**
     * Returns the entity this purchase is associated with.
     *
     * @return  the associated entity
     */
    public final Callback2 getEntity() {
        return entity;
    }

    /**
     * Returns a display'able key for this item.
     *
     * @return  the display'able key
     */
    public final String getDisplayKey() {
       final ItemKey tmp = entity.getPrimaryRef();
       // Gives namespace/id/variant id; this throws if no variant is set.
       return tmp.getNamespace() + "/" + tmp.getId() +
               "/" + entity.getVariant().getId();
    }
    /**
     * Returns the description.
     *
     * @return  the description.
     */
    public final String getDescription() {
        return description;
    }
    /**
     * Returns the PurchaseOption.
     *
     * @return  the PurchaseOption.
     */
    public final PurchaseOption getPurchaseOptions() {
        return purchaseOptions;
    }
    /**
     * Gets the priority/state of the currently selected payment method.
     * -1 if not supported.
     *
     * @return the state, or -1
     */
    public final int getPriority() {
        /**
         * Get Payment Method
         */
        PaymentMethod payMeth = null;

        // Gives -1 when there are no purchase options or no payment method matches the selected
        // key.
        if ((purchaseOptions != null) &&
            ((payMeth = purchaseOptions.findPaymentMethod(entity.getDescription())) != null)) {
           return payMeth.getType();
        }

        return -1;
    }
    /**
     * Returns the selected pricing option.
     *
     * @return  the selected pricing option.
     */
    public final PaymentMethod getCurrentOption() {
        // Determine the selected entity key.
        if ((entity.getDescription() == null) || (purchaseOptions == null)) {
            return null;
        }

        return this.purchaseOptions.findPaymentMethod(entity.getDescription());
    }
    /**
     * Gets the current variant set for this purchase
     *
     * @return the current variant
     */
    public final Variant getVariant() {
        return entity.getVariant();
    }
}
