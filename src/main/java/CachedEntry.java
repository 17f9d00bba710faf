/*
 * Wraps a purchase entry for display with a lazily built icon and a date label. The constructor
 * copies the label and, when the metadata store has a content spec with an id for the entry's
 * primary ref, opens its resource; getIcon scales that content once and caches it.
 */
import java.util.Date;

public final class CachedEntry implements ObjectRef {
	private String name;
	private Bitmap contentStream;
	private CachedResource resource;
	private Callback2 entry;

	public CachedEntry(Callback2 entry, Stoppable listener) {
		this.entry = entry;
		this.name = entry.getLabel();
		ContentSpec spec;
		if ((spec = (ContentSpec) StoreRegistry.getMdStore().load(entry.getPrimaryRef())) != null
				&& spec.getId() != null) {
			this.resource = spec.openResource(listener, true);
		}

	}

	public final Bitmap getIcon() {
		if (this.contentStream != null) {
			return this.contentStream;
		} else {
			int size;
			// Until the resource has content this returns null without caching, so a later call
			// can still build the icon; width and height use the same skin value, giving a square.
			if (this.resource != null && this.resource.getContent() != null) {
				size = SkinManager.getInstance().getActiveSkin().getInt((short) 102, 42);
				this.contentStream = ImageUtil.scaleImage(this.resource
						.getContent(), size, size);
			}

			return this.contentStream;
		}
	}

	public final Callback2 getEntry() {
		return this.entry;
	}

	/**
	 * Replaces the entry but not name, which keeps the label read in the constructor.
	 */
	public final void refresh() {
		this.entry = PurchaseCache.load(this.entry.toLocator());
	}

	public final String getName() {
		return this.name;
	}

	public final String getDetail() {
		Date now = null;
		// With no purchase date yet, the current time is stored on the entry, so later calls
		// return that same stamp.
		if (this.entry.getPurchaseDate() != null) {
			return AppStartupTask.formatDateTime(this.entry.getPurchaseDate(), false);
		} else {
			now = new Date(System.currentTimeMillis());
			String text = AppStartupTask.formatDateTime(now, false);
			this.entry.setPurchaseDate(now);
			return text;
		}
	}
}
