package se.pelrabex.mt.ui.buttons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A list whose rows are Actions drawn as buttons. Selecting a row runs that row's action.
 */
public class UIButtonBar extends JList {
	// Action property keys for button bar properties
	public static final String FONT_SIZE_KEY = "buttonFontSize";
	public static final String ICON_NAME_KEY = "iconName";
	public static final String SELECTED_ICON_KEY = "selectedIcon";
	public static final int TOP_MARGIN = 7;
	/**
	 * The field is initialized before the constructor body runs, so the selection model below can
	 * already use it.
	 */
	private ButtonBarModel model = new ButtonBarModel();
	/**
	 * -1 means no row is under the mouse. The renderers compare each row index against this value.
	 */
	private int hoverIndex = -1;

	/**
	 * Creates a UI button bar.
	 */
	public UIButtonBar() {
		super();
		setModel(model);
		setSelectionModel(new DefaultListSelectionModel() {
			/**
			 * Only allow single selection
			 * 
			 * @throws IllegalArgumentException if this selection mode is different
			 *         than {@link javax.swing.ListSelectionModel#SINGLE_SELECTION}
			 */
			public void setSelectionMode(int selectionMode) {
				// This is the only mode accepted. The call to setSelectionMode in the constructor
				// passes SINGLE_SELECTION.
				if (selectionMode != SINGLE_SELECTION) {
					throw new IllegalArgumentException();
				}
				super.setSelectionMode(selectionMode);
			}

			/**
			 * Only allows to select enabled buttons.
			 */
			public void setSelectionInterval(int index0, int index1) {
				// index1 must be a valid visible index, because getAction throws otherwise. A
				// request for a disabled action is ignored and the current selection stays.
				Action a = model.getAction(index1);
				if (a.isEnabled()) {
					super.setSelectionInterval(index0, index1);
				}
			}

			// Fires the action assigned to the selected button while the selection is adjusting.
			protected void fireValueChanged(int firstIndex, int lastIndex,
					boolean isAdjusting) {
				// This reads the owning list's selection, which has already been updated. The
				// action runs only while the selection is adjusting, such as during a mouse press.
				// setSelected and setFirstSelected do not run it.
				Action selected = (Action) getSelectedValue();
				if (selected != null && isAdjusting) {
					selected.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_FIRST, "clicked"));
				}
				super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
			}
		});
		// A TOP_MARGIN of 7 pixels of empty space above the first row. setTopMargin replaces it.
		setBorder(BorderFactory.createEmptyBorder(TOP_MARGIN, 0, 0, 0));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ButtonBarRenderer());
		// Rows are 40 pixels high unless setFixedCellSize changes this.
		setFixedCellHeight(40);
		
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (index != hoverIndex) {
					hoverIndex = index;
					// The list repaints only when the hovered row changes, not on every mouse
					// move.
					repaint();
				}

			};

			public void mouseExited(MouseEvent e) {
				// Leaving the list clears the hover highlight.
				int index = -1;
				if (index != hoverIndex) {
					hoverIndex = index;
					repaint();
				}
			};
		};
		
		// exportToClipboard does nothing, so the copy shortcut puts nothing on the clipboard.
		setTransferHandler(new TransferHandler(){
			@Override
			public void exportToClipboard(JComponent comp, Clipboard clip, int action)
					throws IllegalStateException {
				// This override prevents data transfer
			}
		});
		
		// The same adapter is registered for both listener types: mouseExited needs the mouse
		// listener and mouseMoved needs the motion listener.
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// An explicit fixed width is honored. Otherwise narrow lists widen to 150, e.g. 100
		// becomes 150, and wider ones gain 10, e.g. 200 becomes 210.
		if (getFixedCellWidth() != -1) {
			return dim;
		} else {
			if (dim.width < 140) {
				return new Dimension(150, dim.height);
			} else {
				return new Dimension(dim.width + 10, dim.height);
			}
		}
	}

	public void setServerRepositoryButtonBarCellRenderer() {
		setCellRenderer(new ServerRepositoryButtonBarRenderer());
	}

	/**
	 * Sets the fixed cell size.
	 * 
	 * @param width The width
	 * @param height The height
	 */
	public void setFixedCellSize(int width, int height) {
		setFixedCellWidth(width);
		setFixedCellHeight(height);
	}

	/**
	 * Sets the top margin.
	 * 
	 * @param size The size, in pixels
	 */
	public void setTopMargin(int size) {
		setBorder(BorderFactory.createEmptyBorder(size, 0, 0, 0));
	}

	/**
	 * Adds a button to the button bar.
	 * 
	 * @param action The action
	 */
	public void addButton(Action action) {
		model.addAction(action);
		// Repainting on "enabled" changes keeps the disabled styling in step with the action.
		action.addPropertyChangeListener((e) -> {
			if(e.getPropertyName().equals("enabled")) {
				repaint();
			}
		});
		repaint();
	}

	/**
	 * Hides a button
	 * 
	 * @param actionCommandKey The action command key that identifies the button
	 */
	public void hideButton(String actionCommandKey) {
		model.hideAction(actionCommandKey);
		repaint();
	}

	/**
	 * Shows a button
	 * 
	 * @param actionCommandKey The action command key that identifies the button
	 */
	public void showButton(String actionCommandKey) {
		model.showAction(actionCommandKey);
		repaint();
	}

	/**
	 * Removes a button
	 * 
	 * @param actionCommandKey The action command key that identifies the button
	 */
	public void removeButton(String actionCommandKey) {
		model.removeAction(actionCommandKey);
		repaint();
	}

	/**
	 * Selects the first button.
	 */
	public void setFirstSelected() {
		setSelectedIndex(0);
	}

	/**
	 * Selects a button.
	 * 
	 * @param index The button index
	 */
	public void setSelected(int index) {
		setSelectedIndex(index);
	}

	/**
	 * Selects a button.
	 * 
	 * @param actionCommandKey The button's action command key
	 */
	public void setSelected(String actionCommandKey) {
		// Only visible buttons can be found by key. Hidden or unknown keys leave the selection
		// unchanged.
		int index = model.indexOf(actionCommandKey);
		if (index >= 0) {
			setSelectedIndex(index);
		}
	}

	/**
	 * List model for buttons
	 * 
	 */
	private class ButtonBarModel extends AbstractListModel<Action> {
		/**
		 * All actions, in the order they were added. List indices refer to the visible subset,
		 * which is recomputed on every call.
		 */
		private final List<Action> actions = new ArrayList<>();
		private final Set<Action> hiddenActions = new HashSet<>();

		/**
		 * @return The number of visible buttons
		 */
		public int getSize() {
			return getVisibleActions().size();
		}

		/**
		 * Gets a specific button's Action.
		 * 
		 * @param index The button index
		 */
		public Action getElementAt(int index) {
			return getVisibleActions().get(index);
		}

		/**
		 * Gets a specific button's Action.
		 * 
		 * @param index The button index
		 */
		public Action getAction(int index) {
			return getVisibleActions().get(index);
		}

		/**
		 * Adds an action to the model.
		 * 
		 * @param action The action
		 */
		public void addAction(Action action) {
			actions.add(action);
			List<Action> visible = getVisibleActions();
			// The new action is the last visible row, e.g. with 3 visible rows the event reports
			// index 2.
			fireIntervalAdded(this, visible.size() - 1, visible.size() - 1);
		}

		/**
		 * Removes an action.
		 * 
		 * @param key The action's command key
		 */
		public void removeAction(String key) {
			Action action = findActionByKey(actions, key);
			if (action != null) {
				// The visible index must be taken before removal. An event fires only if the
				// action was visible.
				int removedIndex = -1;
				List<Action> visible = getVisibleActions();
				if (visible.contains(action)) {
					removedIndex = visible.indexOf(action);
				}
				actions.remove(action);
				if (!actions.contains(action)) {
					hiddenActions.remove(action);
				}
				if (removedIndex >= 0) {
					fireIntervalRemoved(this, removedIndex, removedIndex);
				}
			}
		}

		/**
		 * Hides an action.
		 * 
		 * @param key The action's command key
		 */
		public void hideAction(String key) {
			Action action = findActionByKey(actions, key);
			if (action != null && !hiddenActions.contains(action)) {
				List<Action> visible = getVisibleActions();
				// The index is taken before hiding, because afterwards the action is no longer in
				// the visible list.
				int index = visible.indexOf(action);
				hiddenActions.add(action);
				fireIntervalRemoved(this, index, index);
			}
		}

		/**
		 * Shows an action.
		 * 
		 * @param key The action's command key
		 */
		public void showAction(String key) {
			Action action = findActionByKey(actions, key);
			if (action != null && hiddenActions.contains(action)) {
				hiddenActions.remove(action);
				// The index is taken after unhiding, because only then is the action in the
				// visible list.
				List<Action> visible = getVisibleActions();
				int index = visible.indexOf(action);
				fireIntervalAdded(this, index, index);
			}
		}

		/**
		 * @return The visible button index of this action.
		 */
		public int indexOf(String key) {
			List<Action> visible = getVisibleActions();
			Action action = findActionByKey(visible, key);
			return action == null ? -1 : visible.indexOf(action);
		}

		// Finds an action by its command key
		private Action findActionByKey(List<Action> actions, String key) {
			for (Action action : actions) {
				String commandKey = (String) action
						.getValue(Action.ACTION_COMMAND_KEY);
				// A null key throws. Actions without a command key never match, and the first
				// match wins.
				if (key.equals(commandKey)) {
					return action;
				}
			}
			return null;
		}

		// Gets all visible actions
		private List<Action> getVisibleActions() {
			List<Action> visible = new ArrayList<>();
			for (Action action : actions) {
				if (!hiddenActions.contains(action)) {
					visible.add(action);
				}
			}
			return visible;
		}
	}
	
	private class ButtonBarRenderer extends UIListCellRenderer {
		private Font defaultFont;

		/**
		 * Creates a ButtonBar renderer
		 */
		public ButtonBarRenderer() {
			super();
		}

		/**
		 * @see javax.swing.ListCellRenderer
		 *      #getListCellRendererComponent(javax.swing.JList, java.lang.Object,
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			Border defaultBorder = BorderFactory.createEmptyBorder(0, 10, 0, 0);

			// Derive the default font once
			if (defaultFont == null) {
				// The font is derived once from the renderer's font at first use, as plain 16
				// point.
				defaultFont = getFont().deriveFont(Font.PLAIN, 16);
			}
			Action action = (Action) value;
			setText((String) action.getValue(Action.NAME));
			String iconName = (String) action.getValue(UIButtonBar.ICON_NAME_KEY);
			if (iconName != null) {
				// ICON_NAME_KEY takes precedence over SMALL_ICON. A new icon is created on every
				// render.
				setIcon(new HiDpiIcon(URLS.createURL("icon:t32/"+iconName)));
			} else {
				setIcon((Icon) action.getValue(Action.SMALL_ICON));
			}
			setHorizontalAlignment(SwingConstants.LEFT);
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.TRAILING);
			setVerticalTextPosition(SwingConstants.CENTER);
			if (action.isEnabled()) {
				setForeground(UIManager.getColor(isSelected ? "List.selectionForeground" : "List.foreground"));
			} else {
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			// White is the base color. The hover and selected colors below replace it.
			setBackground(Color.WHITE);
			
			// Only unselected rows show the hover color.
			if (!isSelected) {
				setBorder(defaultBorder);
				if (index == hoverIndex) {
					setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_HOVER);
				}
			} else { // is selected
				// The 8 pixel stripe plus 2 pixels of empty space equals the 10 pixel default
				// inset, so the text does not shift when a row is selected.
				setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 8, 0, 0,
								UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE),
						BorderFactory.createEmptyBorder(0, 2, 0, 0)));
				setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED);
			}
			// Disables the label so that a disabled action's row paints as disabled.
			setEnabled(action.isEnabled());
			setFont(defaultFont);
			return this;
		}
	}

	/*
	 * Renderer for Server Repository Panel
	 */
	private class ServerRepositoryButtonBarRenderer extends UIListCellRenderer {
		private static final String HTML = "<html><body style='text-align: center'>%s</body></html>";
		private Font defaultFont;

		/**
		 * Creates a ButtonBar renderer
		 */
		public ServerRepositoryButtonBarRenderer() {
			super();
		}

		/**
		 * @see javax.swing.ListCellRenderer
		 *      #getListCellRendererComponent(javax.swing.JList, java.lang.Object,
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// Default border for very first entry
			Border defaultBorder;
			// Only the first row gets a 1 pixel top line.
			if (index == 0) {
				defaultBorder = BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(1, 0, 0, 0,
								UIColorScheme.PELRABEX_BORDER_COLOR),
						BorderFactory.createEmptyBorder(0, 5, 0, 0));
			} else {
				defaultBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);
			}
			// Derive the default font once
			if (defaultFont == null) {
				defaultFont = getFont().deriveFont(Font.PLAIN, 14);
			}
			Action action = (Action) value;
			// The HTML wrapper centers the text. A null name is shown as "null".
			String wrappedText = String.format(HTML, action.getValue(Action.NAME));
			setText(wrappedText);
			String iconName = (String) action.getValue(UIButtonBar.ICON_NAME_KEY);
			if (iconName != null) {
				setIcon(new HiDpiIcon(URLS.createURL("icon:t32/"+iconName)));
			} else {
				setIcon((Icon) action.getValue(Action.SMALL_ICON));
			}
			setVerticalAlignment(SwingConstants.CENTER);
			// The text sits below the icon, and both are centered.
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
			if (action.isEnabled()) {
				setForeground(UIManager.getColor(isSelected ? "List.selectionForeground" : "List.foreground"));
			} else {
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			setBackground(Color.WHITE);
			
			if (!isSelected) {
				setBorder(defaultBorder);
				if (index == hoverIndex) {
					setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_HOVER);
				}
			} else { // is selected
				// The 5 pixel stripe equals the 5 pixel default inset, so the text stays in place
				// when a row is selected.
				setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 5, 0, 0,
								UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED_STRIPE),
						BorderFactory.createEmptyBorder(0, 0, 0, 0)));
				setBackground(UIColorScheme.PELRABEX_NAVIGATION_BUTTON_SELECTED);
			}
			setEnabled(action.isEnabled());
			setFont(defaultFont);
			return this;
		}
	}

}
