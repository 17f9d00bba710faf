/*
 * Lays out and navigates a scrolling grid of cells whose contents subclasses paint. setGridSize
 * rebuilds the children, and dispatchEvent places the cells beside the scroll bar, mirrored for
 * right-to-left. Keys and setIndex change the selection, and moveSelection wraps it, scrolls, and
 * assigns each cell its item index. layoutValid records whether that assignment is current, and
 * paint and getSelectedIndex recompute it when it is not.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Grid of columns*rows cells that scrolls by whole rows. When AppStartupTask.isRightToLeft() the
 * columns are mirrored and the scroll bar sits on the left.
 */
public abstract class GridView extends ComponentGroup
{
	/**
	 * Cells are stored in visible-slot order, so cells[i] shows item scrollOffset + i.
	 */
	private RowPainter[] cells;
	private Gauge layout = new ProgressBar2(true);
	private Widget scene;
	private TextBlockItem cursor;
	private int scrollOffset = 0, selected = 0, columns, rows;
	private boolean layoutValid = false;
	
	protected GridView(Widget caption)
	{
		Layout list = new Layout();
		if (AppStartupTask.isRightToLeft()) {
			list.setLeft(0, layout.getBarWidth());
		}
		else {
			list.setRight(0, layout.getBarWidth());
		}
		layout.setLayout(list);
		scene = caption;
		cursor = new TextBlockItem();
	}
	
	public abstract int getItemCount();
	public abstract void paintCell(Graphics g, Skin skin, int row, boolean focused, int cellWidth, int cellHeight);
	
	public final void setGridSize(int cols, int rows)
	{
		// A zero size would divide by zero in dispatchEvent.
		if (cols == 0 || rows == 0) {
			throw new IllegalArgumentException();
		}
		if (this.columns == cols && this.rows == rows) {
			return;
		}
		this.columns = cols;
		this.rows = rows;
		// Children are re-added as the optional caption, the empty-state text item, the bar, and
		// then one painter per cell.
		removeAll();
		if (scene != null) {
			addChild(scene, false);
		}
		addChild(cursor, false);
		addChild(layout, false);
		cells = new RowPainter[cols * rows];
		for (int cs = 0; cs < cols; cs++) {
			for (int rs = 0; rs < rows; rs++) {
				RowPainter cell = new RowPainter(this);
				cell.setLayout(new Bounds());
				addChild(cell, false);
				cells[cs + rs * cols] = cell;
			}
		}
		layoutValid = false;
	}
	
	public final int getColumns() {
		return columns;
	}
	
	public final void dispatchEvent(Bounds bounds) {
		super.dispatchEvent(bounds);
		int barWidth = layout.getBarWidth();
		// For example, 200 pixels wide with a 10-pixel bar and 3 columns gives 63-pixel cells,
		// leaving 1 pixel unused.
		int cellWidth = (getView().getWidth() - barWidth) / columns;
		int cellHeight = getView().getHeight() / rows;
		int leftMargin = AppStartupTask.isRightToLeft() ? barWidth : 0;
		for (int cs = 0; cs < columns; cs++) {
			for (int rs = 0; rs < rows; rs++) {
				int cellNdx;
				if (AppStartupTask.isRightToLeft()) {
					// In right-to-left, screen column cs shows painter columns-1-cs, so painter 0
					// is drawn rightmost.
					cellNdx = columns - 1 - cs + rs * columns;
				}
				else {
					cellNdx = cs + rs * columns;
				}
				try {
					Bounds bounds2 = cells[cellNdx].getView();
					bounds2.setBounds(leftMargin + cs * cellWidth, rs * cellHeight, cellWidth, cellHeight);
				}
				catch (IllegalArgumentException idx) {
				}
			}
		}
	}
	
	public final void paint(Graphics g) {
		applyPendingSelection();
		super.paint(g);
	}
	
	public final void onKeyPressed(int keyCode, int gameAction) {
		switch (gameAction) {
			case Canvas.LEFT:
			case Canvas.RIGHT:
				// With a single column, left and right do nothing.
				if (columns <= 1) {
					return;
				}
				//$FALL-THROUGH$
			case Canvas.UP:
			case Canvas.DOWN:
				moveSelection(gameAction);
		}
	}
	
	public final void setIndex(int newIndex) {
		if (getItemCount() == 0) {
			return;
		}
		// There is no range check here; moveSelection(0) wraps the value on the next paint.
		selected = newIndex;
		layoutValid = false;
	}
	
	public final int getSelectedIndex() {
		applyPendingSelection();
		return selected;
	}
	
	private void applyPendingSelection() {
		// Without a valid layout the selection and scroll offset must be recomputed;
		// moveSelection(0) does so without moving.
		if (!layoutValid) {
			moveSelection(0);
		}
	}
	
	protected final void invalidate() {
		layoutValid = false;
	}
	
	/**
	 * For example, with 7 items in 3 columns, last is 9 and fill is 2. DOWN from item 5 gives 8,
	 * an empty slot, which becomes item 6. A step of +1 from item 6 gives 7, which wraps to item
	 * 0.
	 */
	private void moveSelection(int gameAction)
	{
		int count, cols;
		if ((count = getItemCount()) == 0) {
			selected = 0;
		}
		else {
			cols = this.columns;
			// In right-to-left the columns are mirrored on screen, so RIGHT lowers the index.
			int dirRHS = AppStartupTask.isRightToLeft() ? -1 : 1;
			int delta = 0;
			switch (gameAction) {
			case 0:
				break;
			case Canvas.UP:
				delta = -cols;
				break;
			case Canvas.LEFT:
				/*
				 * Move left or right, wrapping around at the ends.
				 */
				delta = -dirRHS;
				break;
			case Canvas.RIGHT:
				delta = dirRHS;
				break;
			case Canvas.DOWN:
				delta = cols;
				break;
			default:
				// Any other game action leaves the selection and the cell mapping unchanged.
				return;
			}
			selected += delta;
			int last = cols * ((count + cols - 1) / cols);
			int fill = last - count;
			count = last;
			// Going above the first row lands in the same column of the padded last row, and going
			// below the end lands in the same column of the first row.
			if (selected < 0) {
				selected = last + selected;
			}
			else if (selected >= count) {
				selected %= cols;
			}
			if (selected >= count - fill) {
				if (delta == 1) {
					selected = 0;
				}
				else {
					selected = count - 1 - fill;
				}
			}
		}
		count = getItemCount();
		int cellCount = columns * rows;
		int cs, cellNdx, pageHeight;
		if (count <= 0) {
			// When the grid is empty, the text item shows text 160 in skin style 411; otherwise
			// its content is cleared.
			cursor.setContent(Texts.get(160), SkinManager.getInstance().getPendingSkin().getStyle((short) 411), 
					2, 3);
			layout.setValues(1, 1, 1);
		} else {
			cursor.setContent(null, null, 0, 0);
			if (columns == 1) {
				pageHeight = Math.min(cellCount, count);
			}
			else {
				pageHeight = Math.min(cellCount, count - scrollOffset);
			}
			// The grid scrolls only when items outnumber the page, either up to the selected row
			// or until the selected row is the last visible one. For example, with 3 columns, 2
			// rows and item 10 selected, scrollOffset becomes ((10-3)/3)*3 = 6.
			if (count > pageHeight) {
				if (selected < scrollOffset) {
					scrollOffset = (selected / columns) * columns;
				}
				else if (selected >= scrollOffset + pageHeight) {
					scrollOffset = ((selected - (rows - 1) * columns) / columns) * columns;
				}
			}
			else {
				scrollOffset = 0;
			}
			// The bar gets the selected row and the total row count, which is 3 for 7 items in 3
			// columns.
			layout.setRange(selected / columns, ((count - 1) / columns) + 1);
		}
		for (cs = 0; cs < cellCount; cs++) {
			if ((cellNdx = scrollOffset + cs) >= count) {
				cells[cs].setSelectedIndex(-1);
			}
			else {
				cells[cs].setSelectedIndex(cellNdx);
			}
		}
		layoutValid = true;
	}
}
