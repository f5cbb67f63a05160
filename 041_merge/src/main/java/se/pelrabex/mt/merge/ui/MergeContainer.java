/*
 * Builds the body of the merge dialog from an AbstractDifferences. A fixed top area shows the
 * entity's title and icon, a description, and two large labels that run the ignore-all and
 * accept-all actions. Below it, a scroll pane lists one titled container per unresolved
 * BasicDifference. Differences are grouped under header containers built from their
 * DifferenceHeader, and currentParent holds the group that later differences go into while the
 * constructor walks the list. Resolved differences get no view.
 */
package se.pelrabex.mt.merge.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.mt.merge.AbstractDifferences;
import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.diff.AbstractDifference;
import se.pelrabex.mt.merge.diff.BasicDifference;
import se.pelrabex.mt.merge.diff.DifferenceHeader;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class MergeContainer extends JPanel {

	/**
	 * Vertical stack inside the scroll pane; header containers and any differences outside a group
	 * are added here.
	 */
	private JPanel contentPanel;
	private JLabel ignoreLabel;
	private JLabel acceptLabel;
	/**
	 * Header container that differences are currently added to. It stays null until the first
	 * header is shown, so earlier differences go straight into contentPanel.
	 */
	private TitledContainer currentParent;

	public MergeContainer(AbstractDifferences diffs, Runnable ignoreAll, Runnable acceptAll) {
		
		// top part
		// object title and icon, a description,
		// and two labels that ignore or accept all differences with one click

		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new VerticalLayout());
		add(topPanel, BorderLayout.NORTH);
		
		// Title and icon are taken from the existing entity.
		JLabel titleLabel = new JLabel(diffs.getTitle(diffs.getExistingEntity()));
		titleLabel.setIcon(diffs.getIcon(diffs.getExistingEntity()));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 20f));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
		topPanel.add(titleLabel);
		topPanel.add(Box.createRigidArea(new Dimension(10, 10)));
		JLabel descLabel = new JLabel(Babel.getInstance().getString("MergeDialog.description"));
		descLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topPanel.add(descLabel);
		topPanel.add(Box.createRigidArea(new Dimension(10, 10)));

		// TODO: unify with basicdifferenceui
		JPanel iconPanel = new JPanel(new GridLayout(1, 2));
		ignoreLabel = new JLabel("<html><u>" + Babel.getInstance().getString("MergeDialog.repository") + "</u></html>");
		ignoreLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		ignoreLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t32/object_cube.png")));
		ignoreLabel.setFont(ignoreLabel.getFont().deriveFont(Font.BOLD));
		ignoreLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconPanel.add(ignoreLabel);

		// TODO: unify with basicdifferenceui
		acceptLabel = new JLabel("<html><u>" + Babel.getInstance().getString("MergeDialog.importFile") + "</u></html>");
		acceptLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		acceptLabel.setIcon(new HiDpiIcon(URLS.createURL("icon:t32/document_empty_right.png")));
		acceptLabel.setFont(acceptLabel.getFont().deriveFont(Font.BOLD));
		acceptLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconPanel.add(acceptLabel);

		topPanel.add(iconPanel);
		JScrollPane sp = new JScrollPane();
		sp.setBorder(null);
		// A larger scroll step, so each unit of the mouse wheel moves 20 pixels.
		sp.getVerticalScrollBar().setUnitIncrement(20);
		contentPanel = new JPanel(new VerticalLayout());
		sp.setViewportView(contentPanel);
		add(sp, BorderLayout.CENTER);

		List<Difference> list = diffs.getDifferences();
		DifferenceHeader pendingHeader = null;
		// Example: for [A with header H1 resolved, B unresolved, C with header H2 unresolved, D
		// unresolved], H1 is shown holding B, then H2 holding C and D. An unresolved difference
		// without its own header goes into the last shown header container.
		for (int i=0;i<list.size();i++) {
			Difference diff = list.get(i);
			// A header is remembered even when its difference is resolved, and is shown before the
			// first unresolved difference of its group.
			if (diff instanceof AbstractDifference && ((AbstractDifference) diff).getHeader() != null) {
				pendingHeader = ((AbstractDifference) diff).getHeader();
			}
			if (!diff.isResolved()) {
				// The header is shown once; clearing pendingHeader keeps later differences of the
				// group from repeating it.
				if (pendingHeader != null) {
					DifferenceHeader header = pendingHeader;
					pendingHeader = null;
					{
						TitledContainer headerContainer = new TitledContainer(
								header.getLeftText(), 
								header.getIcon(),
								header.getRightText(),
								null, 
								Color.BLACK, Font.BOLD, 16f);
						addContent(headerContainer);
						currentParent = headerContainer;
					}
				}
				// Unresolved differences that are not BasicDifference still cause a pending header
				// to be shown, but get no view of their own.
				if (diff instanceof BasicDifference) {
					addDifference(currentParent, (BasicDifference) diff);
				}
			}
		}
		
		// The labels run the given actions on mouse press; what those actions do is up to the
		// caller.
		clickableLabel(ignoreLabel, ignoreAll);
		clickableLabel(acceptLabel, acceptAll);
	}
	
	private void addContent(Component component) {
		contentPanel.add(component);
	}

	private void clickableLabel(JLabel label, final Runnable action) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				action.run();
			}
		});
	}
	
	/**
	 * ListDifference is tested first because it is also a BasicDifference and needs the list view.
	 */
	private void addDifference(TitledContainer parent, BasicDifference diff) {
		JComponent diffUI = null;
		if (diff instanceof ListDifference) {
			diffUI = new ListDifferenceUI((ListDifference) diff);
		} else if (diff instanceof BasicDifference) {
			diffUI = new BasicDifferenceUI(diff);
		}
		
		if (diffUI != null) {
			addDifferenceUI(parent, diffUI, diff);
		}
	}
	
	private void addDifferenceUI(TitledContainer parent, JComponent diffUI, final BasicDifference diff) {
		// Wraps the view in a titled container with the difference's description and icon. A null
		// parent means it goes directly into contentPanel.
		TitledContainer diffContainer = new TitledContainer(diff.getDescription(), diff.getIcon(), null, Color.BLACK, Font.BOLD, 12f) {
			@Override
			protected JPanel createTopPanel() {
				// No description means no top panel.
				if (!diff.hasDescription()) {
					return null;
				}
				
				// Repaints the container whenever the difference changes; a listener is added each
				// time createTopPanel is called.
				diff.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						repaint();
					}
				});
				
				return new JPanel(new BorderLayout()) {
					@Override
					protected void  paintComponent(Graphics g1) {
						super.paintComponent(g1);
						Graphics2D g = (Graphics2D) g1.create();
						// Paints a light gray (230, 230, 230) background over the whole top panel
						// after the default painting.
						g.setColor(new Color(230, 230, 230));
						g.fillRect(0, 0, getWidth(), getHeight());
						g.dispose();
					}
				};
			}
		};
		
		diffContainer.addInnerComponent(diffUI);
		if (parent == null) {
			addContent(diffContainer);
		} else {
			parent.addInnerComponent(diffContainer);
		}
	}
    
}
