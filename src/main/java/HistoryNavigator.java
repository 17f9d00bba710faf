/*
 * Keeps a Report holding one PublisherInfo section; enqueueText sets that section's id and
 * dequeueText its publication, each doing nothing if the report has no section.
 */
import java.util.Enumeration;

public final class HistoryNavigator extends Fetch implements Marker3 {

  private Report history = null;

  public HistoryNavigator() {
    final Report newHistory = new Report();
    final PublisherInfo info = new PublisherInfo();
    newHistory.addSection(info);
    history = newHistory;
    setParameter(2, 1);
  }

  public final void enqueueText(String text) {
    // Only the first section is changed, the one the constructor adds.
    final Enumeration sections = history.getSections();
    if (sections.hasMoreElements()) {
      final PublisherInfo history = (PublisherInfo) sections.nextElement();
      history.setId(text);
    }
  }

  public final void dequeueText(String uri) {
    final Enumeration sections = history.getSections();
    if (sections.hasMoreElements()) {
      final PublisherInfo history = (PublisherInfo) sections.nextElement();
      history.setPublication(uri);
    }
  }

  public final Report getHistory() {
    return history;
  }

  public final int getKind() {
    return 20;
  }
}
