/*
 * Gives popup menu items a fixed-width icon slot when the look and feel turns on the enabling
 * default. A per-item instance is stored in a client property and listens to hierarchy and
 * property changes. It wraps the item's icon, disabled icon and pressed icon in SlotIcon while the
 * parent is a JPopupMenu, and unwraps them when the item moves elsewhere. SlotIcon pads the icon,
 * reserves space when there is none, and draws check or radio marks. LegacyArrow moves an arrow
 * icon onto the text line of slot items.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicIconFactory;
import javax.swing.text.View;

final class WindowsPopupIconLayout implements HierarchyListener, PropertyChangeListener {
	/**
	 * Boolean look-and-feel default read by install and alignArrow; when false or absent, neither
	 * changes anything.
	 */
	static final String ENABLED = "PopupMenu.legacyWindowsIconLayout";

	/**
	 * Private identity key, so no other code can reach the stored layout through this client
	 * property.
	 */
	private static final Object LAYOUT_KEY = new Object();

	private final JMenuItem item;
	/**
	 * Set while updateIcons runs, because its own setIcon calls fire icon property changes that
	 * would call it again.
	 */
	private boolean updatingIcons;

	private WindowsPopupIconLayout(JMenuItem item) {
		this.item = item;
	}

	// Installs the icon slot layout on the item when the look and feel enables it.
	static void install(JMenuItem item) {
		if (UIManager.getLookAndFeelDefaults().getBoolean(ENABLED)) {
			final WindowsPopupIconLayout layout = new WindowsPopupIconLayout(item);
			item.putClientProperty(LAYOUT_KEY, layout);
			item.addHierarchyListener(layout);
			item.addPropertyChangeListener(layout);
			// The item may already be inside a popup menu, so its icons are matched to the current
			// parent right away.
			layout.updateIcons(item.getParent() instanceof JPopupMenu);
		}
	}

	static void uninstall(JMenuItem item) {
		final WindowsPopupIconLayout layout = (WindowsPopupIconLayout) item.getClientProperty(LAYOUT_KEY);
		if (layout != null) {
			// Listeners go first so restoring the icons cannot cause rewrapping, and clearing the
			// property makes a second uninstall do nothing.
			item.removePropertyChangeListener(layout);
			item.removeHierarchyListener(layout);
			item.putClientProperty(LAYOUT_KEY, null);
			layout.updateIcons(false);
		}
	}

	static boolean usesSlot(JMenuItem item) {
		return item.getIcon() instanceof SlotIcon;
	}

	/**
	 * The icon is returned unchanged when it is null or the layout is off; otherwise it is wrapped
	 * so it can follow the text line.
	 */
	static Icon alignArrow(Icon icon) {
		return icon == null || !UIManager.getLookAndFeelDefaults().getBoolean(ENABLED)
				? icon
				: new LegacyArrow(icon);
	}

	static void setSelectedLabelColor(Graphics graphics, JMenuItem item) {
		if (usesSlot(item) && item.isSelected() && item.isEnabled()) {
			graphics.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
		}
	}

	@Override
	public void hierarchyChanged(HierarchyEvent event) {
		// Only reparenting of the item itself matters: a move into a popup menu wraps the icons,
		// and any other move unwraps them.
		if (event.getChanged() == item && (event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
			updateIcons(item.getParent() instanceof JPopupMenu);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (!(item.getParent() instanceof JPopupMenu)) {
			return;
		}

		switch (event.getPropertyName()) {
			case "icon", "disabledIcon", "pressedIcon" -> updateIcons(true);
		}
	}

	private void updateIcons(boolean popupMenuItem) {
		if (updatingIcons) {
			return;
		}

		updatingIcons = true;
		try {
			// The main icon is wrapped even when null, which leaves an empty slot; disabled and
			// pressed icons are wrapped only when present, and none is wrapped twice.
			if (popupMenuItem) {
				if (!usesSlot(item)) {
					item.setIcon(wrap(item.getIcon()));
				}

				final Icon disabled = item.getDisabledIcon();
				if (disabled != null && !(disabled instanceof SlotIcon)) {
					item.setDisabledIcon(wrap(disabled));
				}

				final Icon pressed = item.getPressedIcon();
				if (pressed != null && !(pressed instanceof SlotIcon)) {
					item.setPressedIcon(wrap(pressed));
				}
			} else if (usesSlot(item)) {
				item.setIcon(((SlotIcon) item.getIcon()).original());
				if (item.getDisabledIcon() instanceof SlotIcon) {
					item.setDisabledIcon(((SlotIcon) item.getDisabledIcon()).original());
				}
				if (item.getPressedIcon() instanceof SlotIcon) {
					item.setPressedIcon(((SlotIcon) item.getPressedIcon()).original());
				}
			}
		} finally {
			updatingIcons = false;
		}
	}

	private static SlotIcon wrap(Icon icon) {
		// The wrapper keeps the UIResource marker that Swing uses to tell look-and-feel values
		// from values the application set.
		return icon instanceof UIResource
				? new SlotResource(icon, icon)
				: new SlotIcon(icon, icon);
	}

	/**
	 * Width adds a 3-pixel inset on each side plus 5 pixels toward the text, with a floor of 23. A
	 * 16x16 icon gives 16+6+5 = 27 by 22, the same size as an empty slot (22+5 = 27 by 22).
	 */
	static class SlotIcon implements Icon {
		private static final int ICON_INSET = 3;
		private static final int EXTRA_TEXT_SPACE = 5;
		private static final int EMPTY_SLOT_SIZE = 22;

		private final Icon original;
		private final Icon painted;

		SlotIcon(Icon original, Icon painted) {
			this.original = original;
			this.painted = painted;
		}

		Icon original() {
			return original;
		}

		Icon disabled(Icon icon) {
			return new SlotResource(original, icon);
		}

		@Override
		public int getIconWidth() {
			return original == null
					? EMPTY_SLOT_SIZE + EXTRA_TEXT_SPACE
					: Math.max(EMPTY_SLOT_SIZE + 1,
							original.getIconWidth() + 2 * ICON_INSET + EXTRA_TEXT_SPACE);
		}

		@Override
		public int getIconHeight() {
			return original == null
					? EMPTY_SLOT_SIZE
					: original.getIconHeight() + 2 * ICON_INSET;
		}

		@Override
		@SuppressWarnings("DuplicatedCode")
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// With no original icon, check box and radio items get the basic selection mark, and
			// other items leave the slot blank.
			final Icon icon = original == null ? selectionMark(component) : painted;
			if (icon == null) {
				return;
			}

			// Left to right, the icon sits 3 pixels from the left edge; right to left, it sits 3
			// pixels from the right edge, which leaves the 5-pixel gap on the text side.
			final int iconX = component.getComponentOrientation().isLeftToRight()
					? x + ICON_INSET
					: x + getIconWidth() - ICON_INSET - icon.getIconWidth();
			final int iconY = y + (getIconHeight() - icon.getIconHeight()) / 2;
			icon.paintIcon(component, graphics, iconX, iconY);
		}

		private Icon selectionMark(Component component) {
			if (component instanceof JCheckBoxMenuItem) {
				return BasicIconFactory.getCheckBoxMenuItemIcon();
			}
			if (component instanceof JRadioButtonMenuItem) {
				return BasicIconFactory.getRadioButtonMenuItemIcon();
			}
			return null;
		}
	}

	private static final class SlotResource extends SlotIcon implements UIResource {
		SlotResource(Icon original, Icon painted) {
			super(original, painted);
		}
	}

	private static final class LegacyArrow implements Icon, UIResource {
		private final Icon icon;

		LegacyArrow(Icon icon) {
			this.icon = icon;
		}

		@Override
		public int getIconWidth() {
			return icon.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return icon.getIconHeight();
		}

		@Override
		@SuppressWarnings("DuplicatedCode")
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			final JMenuItem item = (JMenuItem) component;
			// A slot can make the item taller than its text, so the arrow is centred on the text
			// line and then clamped inside the insets. With height 30, insets 2 and 2, text 16 and
			// arrow 8: textY = 2 + 10/2 = 7, arrowY = 7 + 4 = 11, and the clamp range is 2..20.
			if (WindowsPopupIconLayout.usesSlot(item) && item.getVerticalAlignment() == SwingConstants.CENTER) {
				final Insets insets = item.getInsets();
				final View html = (View) item.getClientProperty("html");
				// Empty text counts as height 0, which centres the arrow in the content area; HTML
				// text uses the preferred height of its view.
				final int textHeight = item.getText() == null || item.getText().isEmpty()
						? 0
						: html == null
								? item.getFontMetrics(item.getFont()).getHeight()
								: (int) html.getPreferredSpan(View.Y_AXIS);
				final int textY = (int) (insets.top
						+ (item.getHeight() - insets.top - insets.bottom - textHeight) / 2d);
				final int arrowY = (int) (textY + (textHeight - getIconHeight()) / 2d);
				y = Math.max(
						insets.top,
						Math.min(arrowY, item.getHeight() - insets.bottom - getIconHeight()));
			}
			icon.paintIcon(component, graphics, x, y);
		}
	}
}
