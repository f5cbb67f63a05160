package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Container component for a button bar/content component
 * 
 */
public class UIButtonBarContainer extends JPanel {
	private final JPanel rightComponent;
	private final UIButtonBar buttonBar = new UIButtonBar();
	private final JScrollPane spContent = new JScrollPane();
	private final JPanel pnlContent = new JPanel(new BorderLayout());
	/**
	 * This choice is fixed in the constructor. It decides whether spContent or pnlContent holds
	 * the view component.
	 */
	private boolean provideScrollPane;

	/**
	 * Creates a UIButtonBarContainer with a scroll pane for the button bar
	 * component and a scroll pane for the content panel.
	 */
	public UIButtonBarContainer() {
		this(true, true);
	}

	/**
	 * Creates a UIButtonBarContainer.
	 * 
	 * @param provideScrollPane if <code>true</code> gives the content
	 *        component a scroll pane
	 * @param provideButtonBarScrollPane if <code>true</code> gives the
	 *        button bar component a scroll pane
	 */
	public UIButtonBarContainer(boolean provideScrollPane,
			boolean provideButtonBarScrollPane) {
		super();

		this.provideScrollPane = provideScrollPane;

		// Setup layout
		setLayout(new BorderLayout());

		spContent.setBorder(BorderFactory.createEmptyBorder());
		// Scrolling moves 20 pixels per unit in both directions.
		spContent.getHorizontalScrollBar().setUnitIncrement(20);
		spContent.getVerticalScrollBar().setUnitIncrement(20);

		// Provides button bar (WEST) and content panel (CENTER)
		// Button bar scroll pane
		JScrollPane buttonBarScrollPane = new JScrollPane();
		if (provideButtonBarScrollPane) {
			buttonBarScrollPane.setBorder(BorderFactory.createEmptyBorder());
			buttonBarScrollPane.setViewportView(buttonBar);
			add(buttonBarScrollPane, BorderLayout.WEST);
		} else {
			add(buttonBar, BorderLayout.WEST);
		}
		// Content panel
		rightComponent = new JPanel(new BorderLayout());
		rightComponent.add(provideScrollPane ? spContent : pnlContent,
				BorderLayout.CENTER);
		add(rightComponent, BorderLayout.CENTER);

		// The scroll pane's preferred size follows the bar's preferred size plus insets, e.g.
		// 150x80 with empty-border insets of 0 stays 150x80. Without a scroll pane, only the
		// revalidate has an effect.
		buttonBar.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension foo = buttonBar.getPreferredSize();
				Insets bar = buttonBarScrollPane.getInsets();
				foo.width += bar.left + bar.right;
				foo.height += bar.bottom + bar.top;
				buttonBarScrollPane.setPreferredSize(foo);
				revalidate();
			}
		});

		// Have border
		rightComponent.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
				UIColorScheme.PELRABEX_BORDER_COLOR));
	}

	/**
	 * If set, control if a separator should be shown between the button bar
	 * component and the content component.
	 * 
	 * @param visible <code>true</code> if the separator should be visible
	 */
	public void setSeparatorVisible(boolean visible) {
		if (!visible) {
			// A null border removes the 1 pixel line on the left of the content.
			rightComponent.setBorder(null);
		} else {
			rightComponent.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
					UIColorScheme.PELRABEX_BORDER_COLOR));
		}
	}

	/**
	 * @return The left button bar component
	 */
	public UIButtonBar getButtonBar() {
		return buttonBar;
	}

	/**
	 * Sets the content component.
	 * 
	 * @param c The component
	 */
	public void setViewComponent(Component c) {
		if (provideScrollPane) {
			spContent.setViewportView(c);
		} else {
			// Swapping a child of a showing panel needs revalidate and repaint for the new child
			// to be laid out and drawn.
			pnlContent.removeAll();
			pnlContent.add(c, BorderLayout.CENTER);
			pnlContent.revalidate();
			pnlContent.repaint();
		}
	}

	/**
	 * Sets the background color
	 */
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// JPanel's constructor can call setBackground before these fields are assigned, and the
		// null checks cover that.
		if (buttonBar != null) {
			buttonBar.setBackground(bg);
		}
		if (pnlContent != null) {
			pnlContent.setBackground(bg);
		}
		// spContent is recolored only when it is the one in use.
		if (provideScrollPane && spContent != null) {
			spContent.setBackground(bg);
		}
	}

	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(500, 500);
				frame.setLocationRelativeTo(null);
				frame.setLayout(new BorderLayout());
				UIButtonBarContainer bc = new UIButtonBarContainer(true, true);
				bc.getButtonBar().addButton(new AbstractAction("Test") {
					public void actionPerformed(ActionEvent e) {
						System.out.println("Test");
					}
				});
				bc.getButtonBar().addButton(new AbstractAction("Test 2") {
					public void actionPerformed(ActionEvent e) {
						System.out.println("Test 2");
					}
				});
				JPanel panel = new JPanel();
				panel.setOpaque(true);
				bc.setViewComponent(panel);
				frame.add(bc);
				frame.setVisible(true);
			}
		});
	}
}
