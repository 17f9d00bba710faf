import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Container to group several components into one unit. The contained elements are painted
 * at their own coordinates in the order of the child list.
 *
 */
public class ComponentGroup extends Widget {

    /**
     * Children are painted in index order, so index 0 is drawn first and later children paint over
     * it. Events and keys use the same order.
     */
    private Vector children = new Vector();

    /**
     * Adds a child to the group.
     * 
     * @param widget the component to add
     * @param front <code>true</code> to put the new child first in the painting order; <code>false</code> to put it last
     * @throws IllegalArgumentException if the argument is <code>null</code>
     */
    public final void addChild(Widget widget, boolean front) {
    	if ( widget == null ) throw new IllegalArgumentException();

        // attach is called even when the widget is already a child. The contains check keeps a
        // re-added widget from appearing twice.
        synchronized ( getLock() ) {
            // set external ownership
            widget.attach(this);

        	if ( ! children.contains(widget) ) {
            	if ( front ) {
                    children.insertElementAt(widget, 0);
            	} else {
                    children.addElement(widget);
            	}
            }

            // The child's change flag is cleared after adding, whether or not it was newly
            // inserted.
            widget.getView().clearChanged();
        }
    }
    
    /**
     * Removes a child widget from this container. The container does not repaint itself.
     * 
     * @param widget the child to remove
     * @throws IllegalArgumentException if the argument is <code>null</code>
     */
    public final void removeChild(Widget widget) {
        if ( widget == null ) throw new IllegalArgumentException();
        
        synchronized ( getLock() ) {
            // release the ownership
            if ( children.removeElement(widget) ) {
                widget.detach();
            }
        }
    }
    
    /**
     * Clears the widget hierarchy.
     */
    public final void removeAll() {
        synchronized ( getLock() ) {
        	for (Enumeration i=children.elements(); i.hasMoreElements();) {
        		Widget widget = (Widget) i.nextElement();
        		
        		// release the ownership
        		widget.detach();
            }
        	
        	// A new vector is used rather than clearing the old one, so enumerations already
        	// handed out keep walking the old list.
        	children = new Vector();
        }
    }
    
    /**
     * Returns an enumeration of all children in painting order. Note that
     * the enumeration should be completed in a synchronized block.
     * 
     * @return enumeration of child widgets
     */
    public final Enumeration getChildren() {
    	// Returns a live enumeration over the current vector; changes made while iterating show
    	// through unless the caller holds getLock().
    	return children.elements();
    }

    public final void release() {
        super.release();
        for (Enumeration i=children.elements(); i.hasMoreElements();) {
            Widget widget = (Widget) i.nextElement();
            widget.release();
        }
    }

    public void dispatchEvent(Bounds container) {
        super.dispatchEvent(container);
        for (Enumeration i=children.elements(); i.hasMoreElements();) {
            Widget widget = (Widget) i.nextElement();
            // Each child receives this group's view as its container bounds.
            widget.dispatchEvent(getView());
        }
    }    

	public void paint(Graphics g) {
        // The translation and clip are saved once and restored after every child, so each child is
        // placed relative to the group origin and not to the previous child.
        int    originalX = g.getTranslateX();
        int    originalY = g.getTranslateY();
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        for (Enumeration i=children.elements(); i.hasMoreElements();) {
            Widget widget = (Widget) i.nextElement();
            Bounds localView = widget.getView();

                // set new canvas offset and clip area
                g.translate(localView.getX(), localView.getY());
                // clipRect intersects with the current clip, so a child can draw neither outside
                // its own bounds nor outside the group's clip.
                g.clipRect(0, 0, localView.getWidth(), localView.getHeight());
                
                // perform the drawing
                widget.paint(g);
                
                // reverse the previous canvas offset; we must not change the original value
                g.translate(originalX - g.getTranslateX(), originalY - g.getTranslateY());
                // Restores any clip the child changed, so the next child starts from the group's
                // original clip.
                g.setClip(origClipX, origClipY, origClipW, origClipH);
        }
    }

	public void onKeyPressed(int keyCode, int gameAction) {
        for (Enumeration i=children.elements(); i.hasMoreElements();) {
            Widget widget = (Widget) i.nextElement();
            // Every child receives every key, not just one focused child.
            widget.onKeyPressed(keyCode, gameAction);
        }
    }
}
