/*
 * Tree node that can act as a temporary placeholder while real children load, and lets one thread
 * block until another reports that the child count is known. holdForChildCount and
 * setHasChildCount share the hold lock as a wait/notify pair.
 */
package se.pelrabex.mt.ui.tree;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

public class UILoadingTreeNode extends DefaultMutableTreeNode {

	public enum IsLeaf {

		True, False, Nil
	};
	IsLeaf isLeaf = IsLeaf.Nil;
	boolean isTemp = true;
	boolean hasChildren = false;
	private boolean hasChildCount = false;
	private final Object hold = new Object();
	int childCount = -1;

	public UILoadingTreeNode(Object weight, boolean isTemp) {
		super(weight);
		this.isTemp = isTemp;
	}

	public boolean getHasChildCount() {
		return hasChildCount;
	}

	// Blocks until setHasChildCount(true) has been called
	public boolean holdForChildCount() {
		synchronized (hold) {
			if (hasChildCount == true) {
				return true;
			}
			try {
				boolean done = false;
				// The flag is re-checked after each wake because wait can return while it is still
				// false, e.g. after setHasChildCount(false).
				while (!done) {
					// Waits until the count is known; an interrupt is
					// logged and true is still returned.
					hold.wait();
					done = hasChildCount;
				}
			} catch (InterruptedException ex) {
				Logger.getLogger(UILoadingTreeNode.class.getName()).log(Level.SEVERE, null, ex);
			}
			return true;
		}
	}

	public void setHasChildCount(boolean hasChildCount) {
		synchronized (hold) {
			this.hasChildCount = hasChildCount;
			hold.notifyAll();
		}
	}

	@Override
	public String toString() {
		return this.getUserObject().toString();
	}

	/**
	 * True when any direct child is a placeholder; false when there are no children.
	 */
	public boolean hasTheTempChild() {
		if (children != null) {
			for (Object o : children) {
				if (o instanceof UILoadingTreeNode) {
					if (((UILoadingTreeNode) o).isTemp == true) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isTemp() {
		return isTemp;
	}

	public IsLeaf isALeaf() {
		return isLeaf;
	}

	public boolean getHasChildren() {
		return hasChildren;
	}
}
