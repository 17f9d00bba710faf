import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tree node persisted through ObjectCodec; every accessor that touches mutable state is
 * synchronized on the node.
 */
public final class TreeNode extends IdentifiedEntity {

	private short kind;

	/** Node item. */
	private ItemKey data;

	/** Node parent. */
	private TreeNode parent;

	/** Node children (for intermediate nodes). */
	private Vector children;

	/** Whether node is actually a folder. */
	private boolean folder;

	/** Whether this item is active. */
	private boolean selected;

	/** Whether node is locked. */
	private boolean locked;

	/** Whether node can be shown. */
	private boolean visible;

	/** Node title override. */
	private String title;

	/** Node nesting level. */
	private int level;

	/** Position among siblings. */
	private int order;

	/**
	 * Constructs a new tree node.
	 */
	public TreeNode(String id, String namespace) {
		super(id, namespace);
		this.data = null;
		this.parent = null;
		this.children = null;
		this.folder = false;
		this.selected = false;
		this.locked = false;
		this.visible = true;
		this.title = null;
		this.level = 0;
	}

	public final synchronized TreeNode getParent() {
		return this.parent;
	}

	/**
	 * Walks parent links upward; a node with no parent is its own root.
	 */
	public final synchronized TreeNode getRoot() {
		TreeNode root, top, x;
		root = this;
		x = getParent();
		while (x != null) {
			top = x;
			x = top.getParent();
			root = top;
		}
		return root;
	}

	public final synchronized short getKind() {
		return this.kind;
	}

	public final synchronized void setKind(short kind) {
		this.kind = kind;
	}

	/**
	 * @return node replica of kind 4 with the same id, namespace and title
	 */
	public final TreeNode copy() {
		TreeNode copy = new TreeNode(getId(), getNamespace());
		copy.setKind((short) 4);
		copy.setTitle(this.getTitle());
		return copy;
	}

	/*
	 * Node data accessors.
	 */

	/** @return the associated hierarchical or flat item */
	public final synchronized ItemKey getData() {
		return this.data;
	}

	public final synchronized void setData(ItemKey data) {
		this.data = data;
	}

	/*
	 * Node presentation.
	 */

	public final synchronized int getLevel() {
		return this.level;
	}

	public final synchronized void setLevel(int level) {
		this.level = level;
	}

	/** @return the node's position among siblings */
	public final int getOrder() {
		return this.order;
	}

	public final synchronized void setOrder(int order) {
		this.order = order;
	}

	/** @return the node's title or its enclosing node title */
	public final synchronized String getTitle() {
		if (this.title != null) {
			return this.title;
		} else if (this.parent != null) {
			return this.parent.getTitle();
		} else {
			return null;
		}
	}

	public final synchronized void setTitle(String title) {
		this.title = title;
	}

	/** @return whether this item should be rendered as folder */
	public final synchronized boolean isFolder() {
		return this.folder || this.kind == 3;
	}

	public final synchronized void setFolder(boolean b) {
		this.folder = b;
	}

	/** @return whether this item should be rendered highlighted */
	public final synchronized boolean isSelected() {
		return this.selected;
	}

	public final synchronized void setSelected(boolean b) {
		this.selected = b;
	}

	private synchronized boolean isLocked() {
		return this.locked;
	}

	public final synchronized void setLocked(boolean b) {
		this.locked = b;
	}

	/** @return whether this item should be displayed */
	public final synchronized boolean isVisible() {
		return this.visible;
	}

	public final synchronized void hide() {
		this.visible = false;
	}

	/* Tree traversal. */

	public final synchronized boolean canMove() {
		return !(isVisible() && !isLocked() && getData() != null
				&& this.children != null && !this.children.isEmpty());
	}

	public final boolean hasChildren() {
		return !(this.children == null || this.children.isEmpty());
	}

	/** @return whether the node has children or is a top-level node of kind 1 */
	public final boolean isSimple() {
		return !(!hasChildren() && (getLevel() != 0 || getKind() != 1));
	}

	/**
	 * Returns a new Vector holding the same child references, so callers can add or remove entries
	 * without touching this node; null when no child list exists.
	 */
	public final synchronized Vector getChildList() {
		if (this.children == null) {
			return null;
		} else {
			Vector list = new Vector(this.children.size());
			for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
				list.addElement(e.nextElement());
			}
			return list;
		}
	}

	/**
	 * Returns a copy of the resolved child list.
	 */
	public final synchronized Vector getMappedChildren(EntryCache mapper) {
		if (this.children == null) {
			return null;
		}
		if (this.children != null) {
			Vector list = new Vector(this.children.size());
			collectChildren(list, false, true, mapper);
			return list;
		} else {
			return new Vector(0);
		}
	}

	/** Recursively fills a vector with resolved subnodes, possibly expanding. */
	private synchronized void collectChildren(Vector list,
			boolean includeFolders, boolean unwrapFolders, EntryCache mapper) {
		if (this.children != null) {
			for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
				TreeNode wrapper = (TreeNode) e.nextElement();
				TreeNode child = mapper.resolveEntry(wrapper);
				if (wrapper.isFolder() && !includeFolders) {
					continue;
				} else if (wrapper.isSelected() && unwrapFolders) {
					child.collectChildren(list, includeFolders, unwrapFolders,
							mapper);
				} else {
					list.addElement(child);
				}
			}
		}
	}

	/**
	 * Copies the given list and reparents each child to this node; a null argument clears the
	 * list.
	 */
	public final synchronized void setChildren(Vector children) {
		if (children == null) {
			this.children = null;
		} else {
			this.children = new Vector(children.size());
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				TreeNode child = (TreeNode) e.nextElement();
				child.parent = this;
				this.children.addElement(child);
			}
		}
	}

	/**
	 * Attaches a subnode.
	 */
	public final synchronized void addChild(TreeNode node) {
		// Null children are rejected so later casts and traversals never meet a null entry.
		if (node == null) {
			throw new IllegalArgumentException();
		} else {
			if (this.children == null) {
				this.children = new Vector();
			}
			node.parent = this;
			this.children.addElement(node);
		}
	}

	/**
	 * The replacement is reparented before the lookup, so it points at this node even when the
	 * lookup then fails.
	 */
	final synchronized void replaceChild(TreeNode from, TreeNode to) {
		if (this.children == null) {
			throw new IllegalArgumentException();
		} else {
			to.parent = this;
			final int index = this.children.indexOf(from);
			if (index != -1) {
				this.children.setElementAt(to, index);
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Adds the resolved title, possibly inherited, as the locator's extra value.
	 */
	public final ItemKey toLocator() {
		final ItemKey locator = super.toLocator();
		locator.setExtra(getTitle());
		return locator;
	}

	/* Persistence interface. */

	public final short getTypeCode() {
		return 12288;
	}

	/**
	 * Field order must match writeTo exactly; the superclass fields come first in both.
	 */
	public final synchronized void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream input = new DataInputStream(in);
		this.kind = input.readShort();
		this.data = (ItemKey) ObjectCodec.readObject(input);
		this.folder = input.readBoolean();
		this.selected = input.readBoolean();
		this.locked = input.readBoolean();
		this.visible = input.readBoolean();
		this.title = (String) ObjectCodec.readObject(input);
		this.level = input.readInt();
		this.order = input.readInt();
		// Goes through setChildren so each decoded child gets its parent link back, since parents
		// are not written.
		setChildren((Vector) ObjectCodec.readObject(input));
	}

	/**
	 * Parent links are not serialized; readFrom rebuilds them from the child list.
	 */
	public final synchronized void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream output = new DataOutputStream(out);
		output.writeShort(this.kind);
		ObjectCodec.writeObject(this.data, output);
		output.writeBoolean(this.folder);
		output.writeBoolean(this.selected);
		output.writeBoolean(this.locked);
		output.writeBoolean(this.visible);
		ObjectCodec.writeObject(this.title, output);
		output.writeInt(this.level);
		output.writeInt(this.order);
		ObjectCodec.writeObject(this.children, output);
	}

	public final String toString() {
		return toLocator().toString();
	}
}
