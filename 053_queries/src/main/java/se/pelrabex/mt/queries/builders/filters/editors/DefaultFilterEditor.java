/*
 * Provides a filter button that, when clicked, opens either an undecorated dialog hosting an
 * EditorPopup component or a popup menu built from a list of Actions, anchored just below the
 * button. The static factories pick one of four private constructors, each of which installs the
 * click Action; the two loader variants first run the loader on a SwingWorker background thread
 * and build the UI in done() on the event thread. showUI owns the dialog life cycle: it wires
 * Escape, focus loss and closing to the popup's onCancel/onHide/onConfirm hooks and records the
 * cancelled flag. The border shows the active state and paints a drop-down icon on the right.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.UIBubbleBorder;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DefaultFilterEditor extends JButton {

	/**
	 * Contract for dialog content; isHideable decides whether the dialog is modeless and closes on
	 * focus loss or Escape (true), or is application-modal with confirm/cancel buttons (false).
	 */
	public interface EditorPopup {

		/**
		 * The callback passed by showUI disposes the dialog, so the component can close itself;
		 * for a hideable popup this then triggers onHide through windowClosed.
		 */
		JComponent getPopupComponent(Optional<Runnable> closeCallback);

		default void onHide() {
		}

		default void onCancel() {
		}

		default void onConfirm() {
		}
		
		default boolean isHideable() {
			return true;
		}

	}

	public static DefaultFilterEditor fromEditorSupplier(Supplier<EditorPopup> editorSupplier) {
		return new DefaultFilterEditor(editorSupplier);
	}

	public static <T> DefaultFilterEditor fromEditorSupplier(Class<T> loadType, Supplier<T> loader,
			Function<T, EditorPopup> editorSupplier) {
		return new DefaultFilterEditor(loadType, loader, editorSupplier);
	}

	public static DefaultFilterEditor fromActionSupplier(Supplier<List<Action>> actionSupplier) {
		return new DefaultFilterEditor(actionSupplier, false);
	}

	public static <T> DefaultFilterEditor fromActionSupplier(Class<T> loadType, Supplier<T> loader,
			Function<T, List<Action>> actionSupplier) {
		return new DefaultFilterEditor(loadType, loader, actionSupplier, false);
	}

	/**
	 * Drives the border width and colour in createBorder; changed only through setActive.
	 */
	private boolean active;

	private DefaultFilterEditor(final Supplier<EditorPopup> editorSupplier) {
		this();
		setAction(new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent e) {
				showUI(editorSupplier.get());
			}

		});
	}

	/**
	 * loadType only carries the type parameter T; the loader runs off the event thread, and done()
	 * runs on it, so the popup is built and shown on the event thread.
	 */
	private <T> DefaultFilterEditor(Class<T> loadType, final Supplier<T> loader,
			final Function<T, EditorPopup> editorSupplier) {
		this();
		setAction(new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<T, Void>() {

					@Override
					protected T doInBackground() throws Exception {
						return loader.get();
					}

					@Override
					protected void done() {
						try {
							EditorPopup popup = editorSupplier.apply(get());
							showUI(popup);
						} catch (InterruptedException | ExecutionException e) {
							// A loader failure arrives as ExecutionException from get() and is
							// rethrown on the event thread, so no popup is shown.
							throw new RuntimeException(e);
						}
					}

				}.execute();
			}

		});
	}

	/**
	 * The boolean only gives this constructor a signature distinct from the Supplier<EditorPopup>
	 * one, whose erased parameter type is the same.
	 */
	private DefaultFilterEditor(final Supplier<List<Action>> actionSupplier, boolean unused) {
		this();
		setAction(new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent e) {
				JPopupMenu menu = new JPopupMenu();
				actionSupplier.get().stream().forEach(a -> {
					final JMenuItem item;
					// Actions that carry a SELECTED_KEY value become check-box items so their
					// selected state is shown; all others become plain items.
					if (a.getValue(AbstractAction.SELECTED_KEY) != null) {
						item = new JCheckBoxMenuItem(a);
					} else {
						item = new JMenuItem(a);
					}
					item.setFont(QueryBuilderImpl.CONTROL_FONT);
					menu.add(item);
				});
				// Opens the menu at the button's bottom-left corner.
				menu.show(DefaultFilterEditor.this, 0, getHeight());
			}

		});
	}

	/**
	 * Same as the menu constructor above, but the action list is computed from a value loaded on a
	 * SwingWorker background thread.
	 */
	private <T> DefaultFilterEditor(Class<T> loadType, final Supplier<T> loader,
			final Function<T, List<Action>> actionSupplier, boolean unused) {
		this();
		setAction(new AbstractAction("") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<T, Void>() {

					@Override
					protected T doInBackground() throws Exception {
						return loader.get();
					}

					@Override
					protected void done() {
						try {
							JPopupMenu menu = new JPopupMenu();
							actionSupplier.apply(get()).stream().forEach(a -> {
								if (a.getValue(AbstractAction.SELECTED_KEY) != null) {
									JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
									item.setFont(QueryBuilderImpl.CONTROL_FONT);
									menu.add(item);
								} else {
									JMenuItem item = new JMenuItem(a);
									item.setFont(QueryBuilderImpl.CONTROL_FONT);
									menu.add(item);
								}
							});
							menu.show(DefaultFilterEditor.this, 0, getHeight());
						} catch (InterruptedException | ExecutionException e) {
							throw new RuntimeException(e);
						}
					}

				}.execute();
			}

		});
	}

	/**
	 * Reset at the start of each showUI; set true only by Escape on a non-hideable popup or by its
	 * cancel button, so after a modal showUI returns a caller can read isCancelled.
	 */
	private boolean cancelled = false;

	public boolean isCancelled() {
		return cancelled;
	}

	public void showUI(EditorPopup popup) {
		cancelled = false;
		Window parent = SwingUtilities.getWindowAncestor(this);
		// Non-hideable popups get an application-modal dialog, so setVisible(true) at the end of
		// this method blocks until the dialog is disposed.
		JDialog menu = new JDialog(parent, popup.isHideable() ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL) {
			@Override
			public void dispose() {
				// Queues a hide on the event thread in addition to the normal dispose.
				SwingUtilities.invokeLater(() -> {
					setVisible(false);
				});
				super.dispose();
			}
		};
		// our popup has only a very subtle border
		menu.getRootPane().setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER, 1));
		menu.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Keeps this dialog usable when another application-modal dialog is open.
		menu.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		menu.setUndecorated(true);
		menu.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		menu.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"cancel");
		menu.getRootPane().getActionMap().put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Guards against handling Escape on a dialog that is no longer shown; a hideable
				// popup is simply disposed and reports through onHide instead.
				if (menu.isVisible()) {
					if (!popup.isHideable()) {
						popup.onCancel();
						cancelled = true;
					}
					menu.dispose();
				}
			}
		});
		menu.addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				// Focus moving into a window owned by this dialog, such as a child dialog opened
				// from the popup, must not close it.
				Window gained = e.getOppositeWindow();
				if (gained != null && gained.getOwner() == menu) {
					return;
				}
				// Only hideable popups close on focus loss; modal ones stay until confirmed or
				// cancelled.
				if (popup.isHideable() && menu.isVisible()) {
					menu.dispose();
				}
			}

		});
		menu.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				// onHide is the only close hook for hideable popups, called for every way they
				// close: Escape, focus loss or the close callback.
				if (popup.isHideable()) {
					popup.onHide();
				}
			}

		});

		JComponent popupComponent = popup.getPopupComponent(Optional.of(menu::dispose));
		if (!popup.isHideable()) {
			// for unhideable pop-ups add confirm/cancel buttons
			menu.add(decorateComponent(popupComponent, menu, popup));
		} else {
			menu.add(popupComponent);
		}
		// Example: preferred width 500 and max width 300 give width 300 and 16 extra pixels of
		// height; with max width 600 the width stays 500 and the height is unchanged.
		if (popupComponent.isMaximumSizeSet()) {
			// limit the width to the max size for popups that expose a set max size
			Dimension pref = menu.getPreferredSize();
			int compPrefW = popupComponent.getMaximumSize().width;
			int prefW = Math.min(pref.width, compPrefW);
			menu.setPreferredSize(new Dimension(prefW, pref.height + (compPrefW == prefW ? 16 : 0)));
		}
		// pack must run before adjustPopupToScreen, which reads the dialog's final width and
		// height.
		menu.pack();
		// put popup at right place on screen (inside of graphics bounds if possible)
		Point screenPoint = new Point(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
		screenPoint = adjustPopupToScreen(screenPoint, menu);

		menu.setLocation(screenPoint.x, screenPoint.y);
		menu.setVisible(true);
	}

	/**
	 * Shifts the point left and up so the dialog fits inside the screen area minus insets; it does
	 * not shift right or down. Example: screen x 0, width 1920, no right inset, x 1800 and dialog
	 * width 300 give overflow 1920 - 2100 = -180, so x becomes 1620.
	 */
	public static Point adjustPopupToScreen(Point p, JDialog popupWindow) {
		int lx = p.x;
		int ly = p.y;

		// Uses the screen of the dialog's graphics configuration, with its insets, to find the
		// usable edges.
		Rectangle currentScreenBounds = popupWindow.getGraphicsConfiguration().getBounds();
		Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(popupWindow.getGraphicsConfiguration());

		// check if popup will fit horizontally, shift it left if not
		if (currentScreenBounds.x + currentScreenBounds.width - ins.right < lx + popupWindow.getWidth()) {
			int overflow = (currentScreenBounds.x + currentScreenBounds.width - ins.right)
					- (lx + popupWindow.getWidth());
			lx += overflow;
		}

		// check if popup will fit vertically, shift it up if not
		if (ly + popupWindow.getHeight() > currentScreenBounds.y + currentScreenBounds.height - ins.bottom) {
			int overflow = (currentScreenBounds.y + currentScreenBounds.height - ins.bottom)
					- (ly + popupWindow.getHeight());
			ly += overflow;
		}

		return new Point(lx, ly);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		// Rebuilds the border and fires the "active" property change only when the value actually
		// changes.
		if (this.active != active) {
			this.active = active;
			setBorder(createBorder());
			firePropertyChange("active", !active, active);
		}
	}

	@Override
	public void setText(String text) {
		// Example: a 35-character text shows its first 30 characters plus "...", and the full text
		// becomes the tooltip; texts of 30 or fewer characters clear the tooltip.
		if (text.length() > 30) {
			super.setText(text.substring(0, 30) + "...");
			setToolTipText(text);
		} else {
			super.setText(text);
			setToolTipText(null);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	public void setExtraIcon(Icon icon) {
		// Stores the icon on the installed Action, which the button displays; every public factory
		// installs an Action before returning.
		getAction().putValue(AbstractAction.SMALL_ICON, icon);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	/**
	 * Builds an outer matte line (2 px orange when active, 1 px gray otherwise) with 2/4 px
	 * padding, plus an inner border that reserves room on the right for the drop-down icon.
	 */
	Border createBorder() {
		int w = active ? 2 : 1;
		Color c = active ? UIColorScheme.PELRABEX_ORANGE_MEDIUM
				: UIColorScheme.PELRABEX_GRAY_MEDIUM;
		Icon dropDownIcon = new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/navigate_down.png"));
		Icon dropDownIconDisabled = new HiDpiIcon(
				URLS.createURL("icon:t16/color1=c8c8c8/navigate_down.png"));
		Border outerBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(w, w, w, w, c),
				BorderFactory.createEmptyBorder(2, 4, 2, 4));
		return BorderFactory.createCompoundBorder(
				outerBorder,
				new Border() {
					@Override
					public void paintBorder(Component c, Graphics g, int x, int y,
							int width, int height) {
						// Chooses the icon by the button's enabled state and paints it flush with
						// the right edge, 3 px below the top.
						if (DefaultFilterEditor.this.isEnabled()) {
							dropDownIcon.paintIcon(c, g, x + width
									- dropDownIcon.getIconWidth(), y + 3);
						} else {
							dropDownIconDisabled.paintIcon(c, g, x + width
									- dropDownIcon.getIconWidth(), y + 3);
						}
					}

					@Override
					public Insets getBorderInsets(Component c) {
						// Reserves the icon width plus 5 px on the right so the text does not run
						// under the icon.
						return new Insets(0, 0, 0, dropDownIcon.getIconWidth() + 5);
					}

					@Override
					public boolean isBorderOpaque() {
						return true;
					}
				});
	}

	/**
	 * Common setup reached through this() by every constructor; it sets the font and the initial
	 * border but no Action.
	 */
	private DefaultFilterEditor() {
		super();
		setFont(QueryBuilderImpl.CONTROL_FONT);
		setBorder(createBorder());
	}

	/**
	 * Used only for non-hideable popups; places the editor component in the centre and a trailing
	 * toolbar with confirm and then cancel at the bottom.
	 */
	private JComponent decorateComponent(JComponent component, final JDialog menu, EditorPopup popup) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.CENTER);
		String color = Colors.toHexString(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
		Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/color1=" + color + "&color2=" + color+ "/check.png"));
		JLabel confirmLabel = new JLabel("", icon, SwingConstants.LEADING);
		confirmLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		confirmLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		confirmLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		confirmLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				popup.onConfirm();
				menu.dispose();
			}

		});

		// Confirm calls onConfirm before dispose, so the popup can commit its state while its
		// component still exists; cancelled stays false.
		Action confirmAction = new AbstractAction("", UIBubbleBorder.getConfirmIcon()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.onConfirm();
				menu.dispose();
			}
		};
		// Cancel calls onCancel, marks the editor cancelled, then disposes the dialog, which ends
		// the modal showUI call.
		Action cancelAction = new AbstractAction("", UIBubbleBorder.getCancelIcon()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.onCancel();
				cancelled = true;
				menu.dispose();
			}
		};

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		UIToolBar tb = new UIToolBar(SwingConstants.HORIZONTAL);
		tb.addLeft(confirmAction);
		tb.addLeft(cancelAction);
		bottom.add(tb);
		panel.add(bottom, BorderLayout.SOUTH);
		return panel;
	}

}
