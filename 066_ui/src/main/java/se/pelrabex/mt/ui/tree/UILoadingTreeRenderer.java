/*
 * Cell renderer wrapper that shows an animated UILoadPanel for UILoadingTreeNode rows still
 * loading and delegates everything else to the wrapped renderer. A panel is created and started
 * the first time a node is drawn, then kept in a map keyed by node. Once the node is real and its
 * leaf state is known, its panel is stopped and removed. stop() ends all panels at once.
 */
package se.pelrabex.mt.ui.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.mt.ui.UILoadPanel;

class UILoadingTreeRenderer implements TreeCellRenderer {

	private TreeCellRenderer renderer;
	/**
	 * Keyed by node identity, since DefaultMutableTreeNode does not override equals or hashCode.
	 */
	private Map<Object, UILoadPanel> loadPanels = new HashMap<Object, UILoadPanel>();
	private String loadText = "Loading...";

	UILoadingTreeRenderer(TreeCellRenderer x) {
		renderer = x;
	}

	public void setLoadText(String loadText) {
		this.loadText = loadText;
	}

	public String getLoadText() {
		return loadText;
	}

	public void stop() {
		for (UILoadPanel p : loadPanels.values()) {
			p.stop();
		}
		loadPanels.clear();
	}

	public java.awt.Component getTreeCellRendererComponent(JTree tree,
			java.lang.Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {
		if (value instanceof UILoadingTreeNode) {
			UILoadingTreeNode x = (UILoadingTreeNode) value;
			// A node counts as finished when it is not a placeholder and its leaf state is no
			// longer Nil; the delegate then renders its user object.
			if (x.isTemp() == false && x.isALeaf() != UILoadingTreeNode.IsLeaf.Nil) {
				UILoadPanel p = loadPanels.get(value);
				if (p != null) {
					p.stop();
				}
				loadPanels.remove(value);
				return renderer.getTreeCellRendererComponent(tree, ((UILoadingTreeNode) value).getUserObject(), selected, expanded, leaf, row, hasFocus);
			}

			UILoadPanel ret = null;

			// One animated load panel per node still loading
			if (loadPanels.get(value) == null) {
				UILoadPanel p = new UILoadPanel();
				p.start();
				loadPanels.put(value, p);
			}
			ret = loadPanels.get(value);

			// A real node still loading shows its own label text and font inside the panel; if the
			// delegate throws or returns a non-JLabel, the panel keeps its earlier text.
			if (((UILoadingTreeNode) value).isTemp() == false) {

				java.awt.Component c;
				try {
					c = renderer.getTreeCellRendererComponent(tree, ((UILoadingTreeNode) value).getUserObject(), selected, expanded, ((UILoadingTreeNode) value).isLeaf(), row, hasFocus);
				} catch (Throwable t) {
					c = null;
				}
				if (c instanceof JLabel) {
					JLabel l = (JLabel) c;
					ret.setFont(l.getFont());
					ret.setText(l.getText());
				}
			} else {
				ret.setText(loadText);
			}

			return ret;
		} else {
			return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}

	}

	public TreeCellRenderer getRenderer() {
		return renderer;
	}
}
