/**
 * Represents a subscription as a name, an icon and a status line. The constructor looks the
 * subscription up in the subscription store and, when it has an icon URI, asks it to load the icon
 * with the given handler. getIcon scales the loaded image once to the square size from skin value
 * 102 (42 by default) and keeps the result; until the image exists it returns null. updateStatus
 * prefers remaining credits, then an end date for an active subscription, then an expiry notice
 * for an inactive one, and otherwise a default text, also used for a null status.
 */
public final class ResourceRequest implements ObjectRef {

  private Bitmap content;

  private CachedResource cacheEntry;

  private String statusMessage;

  private String name;

  private ItemKey source;

  public ResourceRequest(String label, ItemKey subscription, Stoppable handler) {
    this.source = subscription;
    this.name = label;
    final EntryRegistry subscriptionStore = StoreRegistry.getSubStore();
    final ServiceNamespace service = (ServiceNamespace) subscriptionStore.load(subscription);
    if (service != null) {
      final Uri imageUri = service.getIcon();
      if (imageUri != null) {
        cacheEntry = service.loadIcon(handler, true);
      }
    }
  }

  public final ItemKey getSource() {
    return source;
  }

  public final Bitmap getIcon() {
    if (content != null) {
      return content;
    }
    if ((cacheEntry != null) && (cacheEntry.getContent() != null)) {
      final Skin skinModel = SkinManager.getInstance().getPendingSkin();
      final int iconSize = skinModel.getInt((short) 102, 42);
      content = ImageUtil.scaleImage(cacheEntry.getContent(), iconSize, iconSize);
    }
    return content;
  }

  public final String getName() {
    return name;
  }

  public final String getDetail() {
    return statusMessage;
  }

  public final void updateStatus(SubscriptionStatus subscriptionInfo) {
    if (subscriptionInfo == null) {
      statusMessage = Strings.get(396);
      return;
    }
    final SubscriptionStatus status = subscriptionInfo;
    String notification = Strings.get(396);
    if (status.getCredits() != null) {
      notification = Strings.format(384, new String[] { Encoder.format(status.getCredits(), 13) });
    } else if (status.isActive() && (status.getValidUntil() != null)) {
      notification = Strings.format(397, new String[] { AppStartupTask.formatDateTime(status
          .getValidUntil(), false) });
    } else if (!status.isActive() && (status.getExpiredOn() != null)) {
      notification = Strings.get(385);
    }
    statusMessage = notification;
  }
}
