/*
 * Builds a theme text editor that stacks one row per text style of the theme part, each row
 * offering font family, style, size and a color swatch. Every edit is written straight into that
 * style's FontSetting object and then reported to the single ChangeListener passed in. isChanged()
 * asks each row. A row compares its current combo indices with those captured just after it was
 * built, and also checks a flag set by any color pick.
 */
package se.pelrabex.mt.publish.report.editor.theme;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.report.editor.ChooseColorLabel;
import se.pelrabex.mt.publish.report.theme.ThemePart;
import se.pelrabex.mt.publish.report.theme.ThemeText;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class ThemeTextPanel extends JPanel {

	private final ThemePart			theme;
	private final ArrayList<Component>	fontControls	= new ArrayList<>();

	/**
	 * Creates new form ThemeTextPanel
	 */
	public ThemeTextPanel(ThemePart theme, ChangeListener changeListener) {
		this.theme = theme;
		initComponents();
		// Rows appear in this order: normal, heading levels 1 to 4, header, footer.
		fontControls.add(new FontControl(theme.getThemeText().getNormal(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getHeading1(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getHeading2(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getHeading3(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getHeading4(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getHeader(), changeListener));
		fontControls.add(new FontControl(theme.getThemeText().getFooter(), changeListener));

		// Replaces the GroupLayout set in initComponents, so the rows stack top to bottom.
		setLayout(new VerticalLayout());
		fontControls.forEach(this::add);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 300, Short.MAX_VALUE));
	}

	public boolean isChanged() {
		// True as soon as any row reports a change. The cast holds because every element added is
		// a FontControl.
		return fontControls.stream()
				.anyMatch(fontControl -> ((FontControl)fontControl).isChanged());
	}

	private class FontControl extends JPanel {

		/**
		 * Only these sizes can be selected. A stored size outside the list, say 13, cannot be
		 * selected in the combo, which then keeps its first entry, 8.
		 */
		private final Integer[]		sizes						= {
				8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72
		};
		/**
		 * Combined bold italic (value 3) is not offered, so a stored style of 3 leaves the style
		 * combo on its first entry, plain.
		 */
		private final Integer[]		styles					= {
				Font.PLAIN, Font.BOLD, Font.ITALIC
		};
		private final ThemeText.FontSetting	fontSetting;
		private JComboBox			cbFontName;
		private JComboBox			cbFontStyle;
		private JComboBox			cbFontSize;
		private ChooseColorLabel	colorLabel;
		private final int			defaultTooltipDelay;
		private boolean				isColorChanged			= false;
		private final ChangeListener changeListener;
		private final OriginalValues	originalValues;

		/**
		 * Creates new form FontControl
		 */
		public FontControl(ThemeText.FontSetting fontSetting, ChangeListener changeListener) {
			this.fontSetting = fontSetting;
			this.changeListener = changeListener;
			defaultTooltipDelay = ToolTipManager.sharedInstance()
					.getInitialDelay();

			setLayout(new BorderLayout());
			this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			add(createControl());

			// Must come after createControl, since OriginalValues reads the combo indices in its
			// field initializers.
			originalValues = new OriginalValues();
		}

		private JComponent createControl() {
			JPanel content = new JPanel(new BorderLayout());

			JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			content.add(leftPanel, BorderLayout.CENTER);

			JLabel titleLabel = new JLabel();
			titleLabel.setText(
					"<html><b>" + fontSetting.getTitle() + "</b> (" + fontSetting.getDescription()
						+ "):");
			// Shrinks the font one point at a time until the title is narrower than 300 pixels. It
			// then pins the preferred width at 300 so the combos of every row start in the same
			// column.
			while (titleLabel.getPreferredSize().width >= 300) {
				Font currentFont = titleLabel.getFont();
				titleLabel.setFont(currentFont.deriveFont(currentFont.getSize() - 1f));
			}
			titleLabel.setPreferredSize(new Dimension(300, titleLabel.getPreferredSize().height));
			leftPanel.add(titleLabel);

			leftPanel.add(cbFontName = new JComboBox());
			leftPanel.add(cbFontStyle = new JComboBox());
			leftPanel.add(cbFontSize = new JComboBox());
			String fontNames[] = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAvailableFontFamilyNames();
			cbFontName.setModel(new DefaultComboBoxModel<>(fontNames));
			cbFontStyle.setModel(new DefaultComboBoxModel<>(styles));
			cbFontSize.setModel(new DefaultComboBoxModel<>(sizes));

			// Set current
			cbFontName.setSelectedItem(fontSetting.getFontName());
			cbFontStyle.setSelectedItem(fontSetting.getStyle());
			cbFontSize.setSelectedItem(fontSetting.getSize());

			cbFontStyle.setRenderer(new UIListCellRenderer() {
				@Override
				public void updateRendererComponent(JLabel label, Object value) {
					if(value instanceof Integer) {
						int v = ((Integer)value).intValue();
						switch (v) {
							case Font.PLAIN:
								label.setText("normal");
								break;
							case Font.BOLD:
								label.setText("bold");
								break;
							case Font.ITALIC:
								label.setText("italic");
								break;
						}
					}
				}
			});

			// Attached only after the stored values are selected, so loading them writes nothing
			// and fires nothing. Only SELECTED events count, because a change also sends a
			// DESELECTED event for the old item.
			ItemListener il = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Writes all three combo values back at once, whichever combo changed.
						saveFont();
						fireChange();
					}
				}
			};
			cbFontName.addItemListener(il);
			cbFontStyle.addItemListener(il);
			cbFontSize.addItemListener(il);

			colorLabel = new ChooseColorLabel(fontSetting.getColor(), Color.BLACK) {
				@Override
				protected void paintComponent(Graphics g) {
					// Paints the whole label as a swatch of the setting's current color at full
					// opacity, on a copy of the graphics context that is then disposed. The
					// label's own text is not drawn; the spaces set below only give it width.
					Graphics2D g2 = (Graphics2D)g.create();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					g2.setColor(fontSetting.getColor());
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.dispose();
				}
			};
			colorLabel.setText("        ");
			colorLabel.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					fontSetting.setColor((Color)evt.getNewValue());
					// Stays true from the first pick on, even if the original color is chosen
					// again.
					isColorChanged = true;
					fireChange();
				}
			});
			leftPanel.add(colorLabel);

			return content;
		}

		public boolean isChanged() {
			return originalValues.isChanged() || isColorChanged;
		}

		private void fireChange() {
			// The event source is this row, not the enclosing panel.
			changeListener.stateChanged(new ChangeEvent(this));
		}

		private void saveFont() {
			fontSetting.setFontName((String)cbFontName.getSelectedItem());
			fontSetting.setStyle(((Integer)cbFontStyle.getSelectedItem()).intValue());
			fontSetting.setSize(((Integer)cbFontSize.getSelectedItem()).intValue());
		}

		private class OriginalValues {

			/**
			 * Captured once, when the row is built. Because indices are compared, a combo changed
			 * and then set back to its starting entry counts as unchanged.
			 */
			private final int	fontName	= cbFontName.getSelectedIndex();
			private final int	fontStyle	= cbFontStyle.getSelectedIndex();
			private final int	fontSize	= cbFontSize.getSelectedIndex();

			public boolean isChanged() {
				return fontName != cbFontName.getSelectedIndex()
						|| fontStyle != cbFontStyle.getSelectedIndex()
						|| fontSize != cbFontSize.getSelectedIndex();
			}
		}
	}

}
