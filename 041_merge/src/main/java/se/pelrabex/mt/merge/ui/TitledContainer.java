/*
 * Shows a Swing panel with an optional header row of one or two styled labels above an inner
 * content area, framed by an outer gap and a line border. The constructor builds the header via
 * createTopPanel, then the inner component and border via overridable hooks, so subclasses can
 * reshape or drop parts; these hooks run during construction, before subclass fields are
 * initialized.
 */
package se.pelrabex.mt.merge.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;

public class TitledContainer extends JPanel {
	private JComponent inner;
	private JLabel rightLabel;

	public TitledContainer(String title,
						   Icon icon,
						   Color backgroundColor,
						   Color textColor,
						   int fontStyle,
						   float fontSize) {
		// The single title becomes the right-hand label's text, with no left label, so it gets the
		// 10-pixel left padding.
		this(null, icon, title, backgroundColor, textColor, fontStyle, fontSize);
	}

	public TitledContainer(String title1,
						   Icon icon,
						   String title2,
						   Color backgroundColor,
						   Color textColor,
						   int fontStyle,
						   float fontSize) {
		setLayout(new BorderLayout());

		JPanel topPanel;
		// A subclass returning null here skips the whole header and leaves rightLabel null.
		if ((topPanel = createTopPanel()) != null) {
			add(topPanel, BorderLayout.NORTH);

			if (title1 != null) {
				JLabel label1 = new JLabel();
				label1.setHorizontalAlignment(SwingConstants.LEFT);
				if (backgroundColor == null) {
					label1.setOpaque(false);
				}
				else {
					label1.setOpaque(true);
					label1.setBackground(backgroundColor);
				}
				label1.setText(title1);
				label1.setForeground(textColor);
				label1.setFont(label1.getFont().deriveFont(fontStyle, fontSize));
				label1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
				topPanel.add(label1, BorderLayout.WEST);
			}

			rightLabel = new JLabel();
			rightLabel.setHorizontalAlignment(SwingConstants.LEFT);
			if (backgroundColor == null) {
				rightLabel.setOpaque(false);
			}
			else {
				rightLabel.setOpaque(true);
				rightLabel.setBackground(backgroundColor);
			}
			rightLabel.setText(title2);
			rightLabel.setIcon(icon);
			rightLabel.setForeground(textColor);
			rightLabel.setFont(rightLabel.getFont().deriveFont(fontStyle, fontSize));
			// Padding is added only without a left label, since that label already pads 10 pixels
			// on each side.
			if (title1 == null)
				rightLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

			topPanel.add(rightLabel, BorderLayout.CENTER);
		}

		inner = createInnerComponent();
		add(inner, BorderLayout.CENTER);

		// The 30-pixel top gap sits outside the line border.
		setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(30, 10, 10, 10),
				BorderFactory.createLineBorder(getBorderColor(), getBorderWidth())));
	}

	protected JPanel createTopPanel() {
		return new JPanel(new BorderLayout());
	}

	/**
	 * With the default VerticalLayout panel, added components stack top to bottom.
	 */
	public void addInnerComponent(Component component) {
		inner.add(component);
	}

	public Font getDefaultFont() {
		return new JLabel().getFont();
	}

	protected int getBorderWidth() {
		return 1;
	}

	protected Color getBorderColor() {
		return Color.LIGHT_GRAY;
	}

	protected JComponent createInnerComponent() {
		return new JPanel(new VerticalLayout());
	}
}
