/**
 * Holds a title and a selected index, which stays -1 until setSelectedIndex is called.
 */
public final class SelectionItem {

  private int selectedIndex = -1;

  private String title;

  public final void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public final void setTitle(String value) {
    title = value;
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final String getTitle() {
    return title;
  }
}
