/*
 * A JTree that shows first-level Group nodes as section headings: group rows cannot collapse, are
 * expanded whenever they appear under the root, and are painted over with their title in a larger
 * font. The constructor and setModel schedule expansion of every root-level group, and a model
 * listener does the same after structure changes and for groups inserted directly under the root.
 * Rendering goes through GroupRenderer, which gives group rows a blank panel and passes other
 * nodes to the installed renderer. With groups hidden, the fixed row height is dropped so group
 * rows shrink to zero height and their titles are not painted.
 */
package se.pelrabex.mt.ui.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIGroupedTree extends JTree {

	private TreeModelListener modelListener;
	private boolean showGroups = true;
	/**
	 * Row height set by the caller, kept so that setShowGroups(true) can restore it after hiding
	 * groups set the live value to 0.
	 */
	private int defaultRowHeight;

	public UIGroupedTree() {
		this(new UIGroupedTreeModel(new DefaultMutableTreeNode("root")));
	}

	public UIGroupedTree(UIGroupedTreeModel model) {
		super(model);
		defaultRowHeight = getRowHeight();
		setRootVisible(false);
		setShowsRootHandles(false);
		// The root is hidden, so it is expanded later to make its children, the groups, visible as
		// rows.
		expandPathLater(new TreePath(model.getRoot()));
		addTreeWillExpandListener(new TreeWillExpandListener() {

			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
			}

			// Group nodes always stay expanded
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				// Only nodes holding a Group veto; any other node, including one that is not a
				// DefaultMutableTreeNode, collapses normally.
				if (event.getPath().getLastPathComponent() instanceof DefaultMutableTreeNode) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
					if (node.getUserObject() instanceof UIGroupedTreeModel.Group) {
						throw new ExpandVetoException(event);
					}
				}
			}
		});
	}
	
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// Recorded so a later setShowGroups(true) restores this value; setShowGroups calls super
		// directly so its 0 is not recorded here.
		defaultRowHeight = rowHeight;
	}
	
	public void setShowGroups(boolean showGroups) {
		this.showGroups = showGroups;
		// A row height of 0 makes JTree ask the renderer for each row's height, so hidden group
		// rows take GroupRenderer's zero preferred height while other rows keep their renderer's
		// size.
		super.setRowHeight(showGroups ? defaultRowHeight : 0);
	}

	public TreeCellRenderer getCellRenderer() {
		TreeCellRenderer delegate = super.getCellRenderer();
		// A new wrapper is built on every call, around whichever renderer is currently installed.
		return delegate == null ? null : new GroupRenderer(delegate);
	}
	
	public void setModel(TreeModel newModel) {
		// During the JTree constructor's own call the model is still null, so there is no listener
		// to detach.
		if(getModel() != null) {
			getModel().removeTreeModelListener(modelListener);
		}
		super.setModel(newModel);
		expandAllGroups();
		newModel.addTreeModelListener(modelListener = new TreeModelListener() {
			
			public void treeStructureChanged(TreeModelEvent e) {
				expandAllGroups();
			}
			
			public void treeNodesRemoved(TreeModelEvent e) {
			}
			
			public void treeNodesInserted(TreeModelEvent e) {
				// Only groups added directly under the root are expanded, along the path root plus
				// child; e.g. inserting a group at index 1 expands [root, group].
				if(e.getTreePath().getLastPathComponent() == getModel().getRoot()) {
					for (Object o : e.getChildren()) {
						if(o instanceof DefaultMutableTreeNode) {
							DefaultMutableTreeNode child = (DefaultMutableTreeNode) o;
							if(child.getUserObject() instanceof UIGroupedTreeModel.Group) {
								expandPathLater(new TreePath(new Object[]{getModel().getRoot(), child}));
							}
						}
					}
				}
			}
			
			public void treeNodesChanged(TreeModelEvent e) {
			}
		});
	}

	/**
	 * Expansion is queued with invokeLater so it runs after the current call, such as the
	 * constructor or a model event, has returned.
	 */
	private void expandPathLater(final TreePath path) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				expandPath(path);
			}
		});
	}

	private void expandAllGroups() {
		// The child count is re-read each pass; the queued expansions all run after this loop has
		// finished.
		for(int i = 0; i < getModel().getChildCount(getModel().getRoot()); i++) {
			Object child = getModel().getChild(getModel().getRoot(), i);
			if(child instanceof DefaultMutableTreeNode) {
				Object userObject = ((DefaultMutableTreeNode) child).getUserObject();
				if(userObject instanceof UIGroupedTreeModel.Group) {
					expandPathLater(new TreePath(((DefaultMutableTreeNode) child).getPath()));
				}
			}
		}
	}

	/**
	 * Group rows get this panel with a blank label and an 8-pixel top border; the visible title is
	 * drawn later by paintComponent.
	 */
	private class GroupRenderer extends JPanel implements TreeCellRenderer {

		private final TreeCellRenderer delegate;
		private final JLabel label;

		public GroupRenderer(TreeCellRenderer delegate) {
			this.delegate = delegate;
			setBorder(BorderFactory.createEmptyBorder(8, 3, 3, 3));
			setLayout(new BorderLayout());
			add(label = new JLabel(" "), BorderLayout.CENTER);
			setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			if (value instanceof DefaultMutableTreeNode) {
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (o instanceof UIGroupedTreeModel.Group) {
					UIGroupedTreeModel.Group group = (UIGroupedTreeModel.Group) o;
					label.setText(" ");
					if(!showGroups) {
						// Zero preferred height, combined with the zero row height set while
						// groups are hidden, collapses the group row.
						setPreferredSize(new Dimension(100, 0));
					}
					return this;
				}
			}
			return delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}

	private Map<Dimension, BufferedImage> backgroundCache = new HashMap<Dimension, BufferedImage>();
	private Font groupFont = new JLabel().getFont().deriveFont(16f);

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A copy of the Graphics is used so the hints, font and colours set below do not reach the
		// caller; it is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if(showGroups) {
			// Group rows are painted over with their title
			for (int row = 0; row < getRowCount(); row++) {
				// Every visible row's last path component must be a DefaultMutableTreeNode, or
				// this cast fails.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getPathForRow(row).getLastPathComponent();
				if (node.getUserObject() instanceof UIGroupedTreeModel.Group) {
					Rectangle bounds = getPathBounds(getPathForRow(row));
					// The white band spans the whole tree width, not only the node's bounds,
					// covering what super drew for the row.
					bounds.width = getWidth();
					Dimension size = new Dimension(getWidth(), bounds.height);
	
					g2.setColor(Color.WHITE);
					g2.fill(new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
					String title = ((UIGroupedTreeModel.Group) node.getUserObject()).getTitle();
					g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
					g2.setFont(groupFont);
					g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
					FontMetrics fm = g2.getFontMetrics(g2.getFont());
					int textX = bounds.x;
					// The baseline centres the text vertically: top + half height + half ascent -
					// half descent, e.g. y 20, height 30, ascent 12, descent 4 gives 20 + 15 + 6 -
					// 2 = 39.
					int textY = bounds.y + size.height/2 + fm.getAscent()/2 - fm.getDescent()/2;
					g2.drawString(title, textX, textY);
				}
			}
		}
		g2.dispose();
	}

	/**
	 * Demo window: two groups with child entries are added while groups are hidden, so the group
	 * rows collapse to zero height.
	 */
	public static void main(String[] args) {
		UISwingUtils.initLAF(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(300, 400);
				frame.getContentPane().setLayout(new BorderLayout());
				DefaultMutableTreeNode root = new DefaultMutableTreeNode("foo");
				UIGroupedTreeModel model = new UIGroupedTreeModel(root);
				UIGroupedTree tree = new UIGroupedTree(model);
				tree.expandPath(new TreePath(root));
				tree.setShowGroups(false);
				DefaultMutableTreeNode parent = null;
				parent = model.addGroup("Standard models");
				model.insertNodeInto(new DefaultMutableTreeNode("General model"), parent, 0);
				model.insertNodeInto(new DefaultMutableTreeNode("Interested party model"), parent, 1);
				model.insertNodeInto(new DefaultMutableTreeNode("Swimlane model"), parent, 2);
				parent = model.addGroup("Information modeling");
				model.insertNodeInto(new DefaultMutableTreeNode("Information model"), parent, 0);
				model.insertNodeInto(new DefaultMutableTreeNode("Dimension model"), parent, 1);
				frame.getContentPane().add(tree, BorderLayout.CENTER);
				frame.setVisible(true);
			}
		});
	}
}
