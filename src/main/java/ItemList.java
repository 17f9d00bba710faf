import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Single-column list of object references drawn as rows on a 1 by 4 grid.
 */
public final class ItemList extends GridView implements Stoppable {

	private Vector items;

	public ItemList() {
		super(new Decoration((short) 202, (short) -1, false,
				(short) 1, 0));
		this.items = new Vector();
		setGridSize(1, 4);
	}

	public final int getItemCount() {
		return this.items.size();
	}

	/**
	 * Adds an item to the list and returns the new item count.
	 */
	final int addItem(ObjectRef item) {
		if (item == null)
			throw new IllegalArgumentException();
		items.addElement(item);
		invalidate();
		return items.size();
	}

	/**
	 * Removes the item at the given index.
	 */
	final void moveSelection(int closeSelected) {

		if (closeSelected < 0 || closeSelected >= items.size()) {
			throw new IllegalArgumentException();
		} else {
			items.removeElementAt(closeSelected);
			invalidate();
		}
	}

	final void clearItems() {
		items.removeAllElements();
		invalidate();
	}

	/**
	 * Uses the grid's selected index; null when it is past the last item.
	 */
	final ObjectRef getSelectedItem() {
		if (getSelectedIndex() < items.size()) {
			return (ObjectRef) items.elementAt(getSelectedIndex());
		} else {
			return null;
		}
	}

	/**
	 * Indices outside the list are ignored so the grid can ask for empty cells; a missing detail
	 * is drawn as an empty string.
	 */
	public final void paintCell(Graphics g, Skin skin, int index,
			boolean selected, int x, int y) {
		if (index < 0 || index >= items.size())
			return;
		int right = 0;
		ObjectRef item = (ObjectRef) items.elementAt(index);
		final Bitmap icon = item.getIcon();
		final String main = item.getName();
		String sub = item.getDetail();
		if (sub == null)
			sub = "";
		RowPainter.paintRow(g, skin, selected, x, y, icon, null, null, main,
				sub, null, right);
	}

	public final void stop() {
		refresh();
	}

}
