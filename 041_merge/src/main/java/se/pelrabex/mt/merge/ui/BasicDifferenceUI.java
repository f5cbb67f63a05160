/*
 * Shows one BasicDifference as a choice between keeping the existing value and taking the new one.
 * When the difference has a value, two DefaultValueUI panels show the existing value on the left
 * and the new value on the right. Below them, two clickable labels, ignore and accept, set
 * keepExisting to true or false. The chosen side is drawn bold with a check icon and reports
 * itself as striped. Every panel re-reads the difference from a change listener, so choices made
 * elsewhere also show up here. initComponents must run before anything touches the labels and
 * panels.
 */
package se.pelrabex.mt.merge.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.diff.BasicDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIStripedPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

// TODO: move difference to parent? ui? plaf?
public class BasicDifferenceUI extends JPanel {

	// initialized in constructor
	private BasicDifference difference;
	
	// created in initComponents
	private ButtonGroup buttonGroup1;
	private JLabel lblAccept;
	private JLabel lblIgnore;
	private JPanel pnlAccept;
	private JPanel pnlChoice;
	private JPanel pnlContent;
	private JPanel pnlIgnore;
	
	/**
	 * Subclasses that override getExistingValueUI or getNewValueUI have them called from here,
	 * before the subclass constructor body runs.
	 */
	public BasicDifferenceUI(BasicDifference difference) {
		this.difference = difference;
		initComponents();
		
		// Without a value only the choice row stays visible; the content panel is hidden rather
		// than removed.
		if (getDifference().hasValue()) {
			pnlContent.setLayout(new GridLayout(1, 2));
			pnlContent.add(getExistingValueUI());
			pnlContent.add(getNewValueUI());
		} else {
			pnlContent.setVisible(false);
		}
				
		// default
		lblIgnore.setFont(lblIgnore.getFont().deriveFont(12f));
		lblIgnore.setText("<html><u>" + lblIgnore.getText() + "</u></html>");
		lblAccept.setFont(lblAccept.getFont().deriveFont(12f));
		lblAccept.setText("<html><u>" + lblAccept.getText() + "</u></html>");

		// Listening on both the panel and its label lets a click anywhere in either half choose
		// it. true means keep the existing value (ignore), and false means take the new one
		// (accept).
		addSelectionListener(pnlIgnore, true);
		addSelectionListener(lblIgnore, true);
		addSelectionListener(pnlAccept, false);
		addSelectionListener(lblAccept, false);
		// Draws the initial choice; the listener below then follows changes made elsewhere, such
		// as an ignore-all or accept-all action.
		updateButtonState();
		
		getDifference().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateButtonState();
			}
		});

	}

	public BasicDifference getDifference() {
		return difference;
	}

	public JPanel getExistingValueUI() {
		return new DefaultValueUI(getDifference(), true);
	}

	public JPanel getNewValueUI() {
		return new DefaultValueUI(getDifference(), false);
	}
	
	/**
	 * Exactly one label is bold with a check icon: keepExisting true marks ignore, and false marks
	 * accept. Repainting both panels lets their isStriped results, which depend on the same flag,
	 * take effect.
	 */
	private void updateButtonState() {
		lblIgnore.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		lblAccept.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		lblIgnore.setFont(lblIgnore.getFont().deriveFont(getDifference().isKeepExisting() ? Font.BOLD : Font.PLAIN));
		lblAccept.setFont(lblAccept.getFont().deriveFont(getDifference().isKeepExisting() ? Font.PLAIN : Font.BOLD));

		lblIgnore.setIcon(getDifference().isKeepExisting() ? new HiDpiIcon(URLS.createURL("icon:t16/check.png")) : null);
		lblAccept.setIcon(getDifference().isKeepExisting() ? null : new HiDpiIcon(URLS.createURL("icon:t16/check.png")));

		pnlIgnore.repaint();
		pnlAccept.repaint();
	}

	/**
	 * Adds a hand cursor and a press handler; presses on a disabled difference change nothing.
	 */
	private void addSelectionListener(JComponent component, final boolean existing) {
		component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (getDifference().isEnabled()) {
					getDifference().setKeepExisting(existing);
					updateButtonState();
				}
			}
		});
		
	}
	
	/**
	 * Choice panel that reports itself striped while its side (true for ignore, false for accept)
	 * is the selected one.
	 */
	private JPanel createPanel(final boolean existing) {
		return new UIStripedPanel() {
			@Override
			protected boolean isStriped() {
				return existing == getDifference().isKeepExisting();
			}
		};
	}

	/**
	 * Read-only panel for one side of a difference: existing true shows the existing value, and
	 * false shows the new one. Text, font and icon come from the difference, and the panel
	 * refreshes on each change event.
	 */
	public static class DefaultValueUI extends UIStripedPanel {

		private boolean existing;
		private BasicDifference diff;
		private JLabel label;

		public DefaultValueUI(BasicDifference diff, boolean existing) {
			this.diff = diff;
			this.existing = existing;
			
			setOpaque(false);
			setLayout(new BorderLayout());
		
			label = new JLabel();
			label.setOpaque(false);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));
			add(label, BorderLayout.CENTER);
			
			// Fills the label once before listening, so the panel is correct even if no change
			// event ever fires.
			updateState();

			diff.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateState();
				}
			});
		}

		/**
		 * True while the value this panel shows is the one being kept.
		 */
		protected boolean isStriped() {
			return existing == diff.isKeepExisting();
		}
		
		/**
		 * Subclasses override this to pick the value differently; updateState always goes through
		 * it.
		 */
		protected Object getCurrentValue() {
			if (existing) {
				return diff.getExistingValue();
			} else {
				return diff.getNewValue();
			}
		}
		
		private void updateState() {
			Object value = getCurrentValue();
			// A null font keeps the label's current font.
			Font font = diff.getFontForValue(value);
			if (font != null) {
				label.setFont(font);
			}
			// The value's text is escaped before it goes into HTML markup, so characters such as <
			// show literally.
			String text = SimpleEscaping.escapeHTML(diff.getStringForValue(value));
			label.setText("<html><center>" + text + "</center></html>");
			label.setIcon(diff.getIconForValue(value));
			repaint();
		}

	}

	private static class SimpleEscaping {

		/**
		 * Parallel arrays applied in index order, so keep them the same length and keep & at index
		 * 0.
		 */
		private static final Pattern[] patterns;
		private static final String[] replacements;

		static {
			patterns = new Pattern[] { 
				Pattern.compile("&"), 
				Pattern.compile("<"), 
				Pattern.compile(">") 
			};

			replacements = new String[] {
				"&amp;", 
				"&lt;", 
				"&gt;"
			};
		}
		
		/**
		 * Input must be non-null. The ampersand is replaced first; otherwise the & in an inserted
		 * &lt; would be escaped again. Example: "a<b & c" becomes "a&lt;b &amp; c".
		 */
		public static String escapeHTML(String input) {
			for (int i=0;i<patterns.length;i++) {
				input = patterns[i].matcher(input).replaceAll(replacements[i]);
			}
			
			return input;
		}
	}
	
	/**
	 * Builds the layout with the content row in the center and the choice row at the bottom. The
	 * constructor later fills pnlContent with value panels or hides it.
	 */
	private void initComponents() {
		buttonGroup1 = new ButtonGroup();
		pnlContent = new JPanel();
		pnlChoice = new JPanel();
		// Created through createPanel so their striped state follows the choice; true is the
		// ignore side.
		pnlIgnore = createPanel(true);
		lblIgnore = new JLabel();
		pnlAccept = createPanel(false);
		lblAccept = new JLabel();

		setLayout(new BorderLayout());

		pnlContent.setLayout(new GridLayout(1, 2));
		add(pnlContent, BorderLayout.CENTER);

		// One row with as many columns as components, so ignore and accept each take half the
		// width, with ignore on the left.
		pnlChoice.setLayout(new GridLayout(1, 0));

		pnlIgnore.setOpaque(false);
		pnlIgnore.setLayout(new BorderLayout());

		lblIgnore.setText(Babel.getInstance().getString("BasicDifferenceUI.ignore"));
		pnlIgnore.add(lblIgnore, BorderLayout.CENTER);

		pnlChoice.add(pnlIgnore);

		pnlAccept.setOpaque(false);
		pnlAccept.setLayout(new BorderLayout());

		lblAccept.setText(Babel.getInstance().getString("BasicDifferenceUI.accept"));
		pnlAccept.add(lblAccept, BorderLayout.CENTER);

		pnlChoice.add(pnlAccept);

		add(pnlChoice, BorderLayout.SOUTH);
	}
}
