/*
 * Loads a stored list of downloadable items and downloads or installs them, first asking the user
 * when needed. start() loads the items by the container variant's default option; it prompts the
 * user when a stored setting allows it and the call was not marked immediate, and downloads
 * straight away otherwise. As a SelectionListener, show() marks the manager cancelled and hide()
 * runs the download, so the prompt's answer chooses the path. With several items, descriptors go
 * to one Transmitter; a single item is opened in the browser, handed to an InstallController, or
 * fetched by a ContentInstaller. startWith and download skip the stored lookup and the prompt.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class DownloadManager implements SelectionListener {

	/**
	 * Items of the current job, each cast to AppDescriptor; replaced by start() and startWith().
	 */
	private Vector items;

	private DisplayController ui;

	/**
	 * Set only by the single-argument constructor; when it is set, ContentInstaller gets it as its
	 * listener.
	 */
	private Callback callback;

	private Callback2 container;

	/**
	 * True means start() asks the user before downloading instead of downloading at once.
	 */
	private boolean canDownload;

	/**
	 * Set by show(); every download entry point checks it and shows error string 198 instead of
	 * downloading.
	 */
	private boolean cancelled;

	public DownloadManager(Callback2 container, boolean immediate) {
		canDownload = true;
		cancelled = false;
		if (container == null) {
			throw new IllegalArgumentException("Container can't be null for DownloadManager.");
		}
		this.container = container;
		// immediate == true always skips the prompt; otherwise stored setting 130 decides.
		this.canDownload = !immediate && Settings.isTrue((short) 130);
		ui = new DisplayController(this);
	}

	public DownloadManager(Callback callback) {
		canDownload = true;
		cancelled = false;
		if (callback == null) {
			throw new IllegalArgumentException("Can't contruct DownloadMgr with one null parameter.");
		}
		this.callback = callback;
		ui = new DisplayController(this);
	}

	public final DisplayController getUi() {
		return ui;
	}

	public final void start() {
		ItemKey key;
		ContentInfo info = null;
		// No stored ContentInfo for the default option means nothing can be downloaded, so error
		// 213 is shown and items stays unchanged.
		if ((info = (ContentInfo) StoreRegistry.getCiStore().load(container.getVariant().getDefaultOption())) == null) {
			ui.showError(Strings.get(213));
			return;
		} else {
			items = info.getItems();
		}
		if (canDownload) {
			// With zero or one item the prompt is the fixed text 210, with no group name or count.
			if (!hasMultipleItems()) {
				ui.showPrompt(Strings.get(210));
				return;
			}
			int itemCount = items.size();
			String groupLabel = null;
			Persistable entry = null;
			// The group label comes from the container's primary reference; a null reference or a
			// missing store entry falls back to the fixed prompt.
			if ((key = container.getPrimaryRef()) != null && (entry = StoreRegistry.getMdStore().load(key)) != null) {
				groupLabel = ((ContentVariantGroup) entry).getLabel();
			}
			if (groupLabel == null) {
				ui.showPrompt(Strings.get(210));
				return;
			}
			// Example: label "Games" and 3 items fills template 139 with {"Games", "3"}.
			ui.showPrompt(Strings.format(139, new String[] {
				groupLabel, Integer.toString(itemCount)
			}));
		} else {
			downloadItems();
		}
	}

	private void downloadItems() {
		if (cancelled) {
			ui.showError(Strings.get(198));
			return;
		}
		// Used only by the single-item branch; the multi-item branch builds its own factory.
		RequestFactory requestFactory = new RequestFactory(ui);
		if (hasMultipleItems()) {
			RequestFactory requestfactory1 = new RequestFactory(ui);
			Enumeration itemEnumeration = items.elements();
			EntryRegistry registry = StoreRegistry.getDliStore();
			Vector results = new Vector();
			while (itemEnumeration.hasMoreElements()) {
				AppDescriptor appDescriptor = (AppDescriptor) itemEnumeration.nextElement();
				DownloadItem downloadItem;
				// Items with no stored DownloadItem, or whose descriptor comes back null, are
				// skipped without any error.
				if ((downloadItem = (DownloadItem) registry.load(appDescriptor.getData())) != null) {
					AppDescriptor2 descriptor = requestfactory1.createDescriptor(appDescriptor, downloadItem);
					// Released after each descriptor, so one factory serves every item in turn.
					requestfactory1.release();
					if (descriptor != null) {
						results.addElement(descriptor);
					}
				}
			}
			// An error appears only when no item at all gave a descriptor; a partial set is still
			// sent.
			if (results.size() <= 0) {
				ui.showError(Strings.get(213));
				return;
			}
			// Checked again because show() may have set the flag while the descriptors were being
			// built.
			if (cancelled) {
				ui.showError(Strings.get(198));
			} else {
				Transmitter transmitter = new Transmitter(ui, results, container, items);
				transmitter.send();
			}
		} else {
			AppDescriptor appDescriptor = (AppDescriptor) items.elementAt(0);
			DownloadItem downloadItem;
			if ((downloadItem = (DownloadItem) StoreRegistry.getDliStore().load(appDescriptor.getData())) == null) {
				ui.showError(Strings.get(213));
				return;
			}
			AppDescriptor2 descriptor = null;
			if ((descriptor = requestFactory.createDescriptor(appDescriptor, downloadItem)) == null) {
				ui.showError(Strings.get(213));
				return;
			}
			requestFactory.release();
			// The container label becomes the descriptor's icon path before installing.
			descriptor.setIconPath(container.getLabel());
			new SuiteInfo();
			// DRM content is not installed here: its URI opens in the browser and the other
			// screens are hidden.
			if (SuiteInfo.isDrmContent(descriptor)) {
				BrowserLauncher.openUrl(descriptor.getUri());
				ui.hideOthers((Displayable) null);
				return;
			}
			// A descriptor that is already loaded goes straight to installation; otherwise
			// ContentInstaller fetches it first.
			if (descriptor.isLoaded()) {
				InstallController controller = new InstallController(null);
				controller.setLogger(container);
				controller.setView(ui);
				controller.setDescriptor(descriptor, true);
			} else {
				ContentInstaller installer = new ContentInstaller(ui, descriptor, container, appDescriptor);
				if (callback != null) {
					installer.setListener(callback);
				}
				installer.start();
			}
		}
	}

	/**
	 * Returns the descriptor at once, before the fetch thread finishes, or null when the URI gives
	 * none (error 213 shown).
	 */
	public final AppDescriptor2 download(String uri, String m2gversion, String signUri) {
		AppDescriptor2 appDescriptor = null;
		if (cancelled) {
			ui.showError(Strings.get(198));
		} else {
			new RequestFactory(ui);
			appDescriptor = RequestFactory.fromUri(uri, m2gversion, signUri);
			if (appDescriptor != null) {
				// Every descriptor built here gets priority 0 before its fetch thread starts.
				appDescriptor.setPriority((byte) 0);
				Thread fetch = new Thread(new FetchTask(this, appDescriptor));
				fetch.start();
			} else {
				ui.showError(Strings.get(213));
			}
		}
		return appDescriptor;
	}

	/**
	 * Replaces the items with one item and the container with the given one, then downloads with
	 * no prompt and no store lookup.
	 */
	public final void startWith(AppDescriptor item, Callback2 container) {
		items = new Vector(1);
		items.addElement(item);
		this.container = container;
		downloadItems();
	}

	/**
	 * False for an empty list as well as for a single item.
	 */
	private boolean hasMultipleItems() {
		if (items.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Required by SelectionListener; the text is ignored.
	 */
	public final void setText(String text) {
	}

	public final void setIndex(int index) {
	}

	public final void show() {
		cancelled = true;
	}

	public final void hide() {
		downloadItems();
	}

	/**
	 * Static accessors that let other classes reach the private display controller and callback.
	 */
	static DisplayController uiOf(DownloadManager manager) {
		return manager.ui;
	}

	static Callback callbackOf(DownloadManager manager) {
		return manager.callback;
	}

}
