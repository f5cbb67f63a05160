/*
 * Builds the header strip of a drawing board. The strip holds back and forward navigation, an
 * optional translation toggle, a title that switches between a label and an inline editor, and a
 * right-hand toolbar of caller-supplied actions. updateTitle loads a model's title, editability
 * and translation state; until it runs, title is null and the toggle stays hidden. The label and
 * TitleEditor share the title, titleEditable and translated fields and swap through a CardLayout
 * on the "title-view" and "title-edit" cards. User changes reach owners only as "title" and
 * "translated" property change events fired on this panel.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DrawingBoardToolbar extends JPanel {
    /**
     * The full title as last loaded or committed. The label shows a shortened form made by
     * fixTitle, while the editor and getTitle use this one.
     */
    private String title;
    private final Services services;
    private final JLabel titleLabel = new JLabel();
    private final JToggleButton btnTranslated = new JToggleButton();

    /**
     * Swaps the title label and the editor inside titlePanel. The card names used with it must
     * match those registered in the constructor.
     */
    private final CardLayout titleCardLayout = new CardLayout();
    private final JPanel titlePanel = new JPanel(titleCardLayout);
    private final TitleEditor titleEditor = new TitleEditor();
    private final UIToolBar actionToolbar = new UIToolBar(SwingConstants.HORIZONTAL);

    /**
     * Recomputed on each updateTitle from the model's workflow state. It gates both the hand
     * cursor and whether a click opens the editor.
     */
    private boolean titleEditable = false;
    /**
     * Mirrors the toggle's selected state. User changes go through setTranslated so that listeners
     * hear about them.
     */
    private boolean translated;
    /**
     * Kept only so that fixTitle can append the workspace name after the title.
     */
    private MTWorkspaceHeader workspace;


    public DrawingBoardToolbar(Services services) {
        this.services = services;
        setLayout(new BorderLayout());

        // Add title panel and action toolbar
        JPanel leftPanel = new JPanel();
        add(leftPanel, BorderLayout.CENTER);
        leftPanel.setLayout(new HorizontalLayout());

        leftPanel.add(Box.createHorizontalStrut(5));

        UIToolBar navToolbar = new UIToolBar(SwingConstants.HORIZONTAL);
        navToolbar.add(services.getShell().getBackAction());
        navToolbar.add(services.getShell().getForwardAction());
        leftPanel.add(navToolbar);

        leftPanel.add(Box.createHorizontalStrut(5));

        titleLabel.setFont(titleLabel.getFont().deriveFont(24.0f));
        titleLabel.setForeground(new Color(141, 141, 141));
        // titleEditable is still false here, so the label gets the default cursor until
        // updateTitle runs.
        titleLabel.setCursor(titleEditable ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Every press goes to edit(), which does nothing unless the title is editable.
                titleEditor.edit();
            }
        });

        Action translatedAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips the stored flag rather than reading the button, so setTranslated keeps the
                // flag and the button in step.
                setTranslated(!translated);
            }
        };
        translatedAction.putValue(Action.NAME, "");
        translatedAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o24/environment.png")));

        // translated still has its default false here, so the action starts unselected.
        translatedAction.putValue(Action.SELECTED_KEY, translated);
        JPanel translatedPanel = new JPanel(new MigLayout("fill, hidemode 3, insets 0 0 0 0", "[]", "[]"));
        translatedPanel.add(btnTranslated, "cell 0 0");
        // Hidden until updateTitle finds a non-default language. With hidemode 3 in the panel's
        // layout, the hidden button takes no space.
        btnTranslated.setVisible(false);
        btnTranslated.setAction(translatedAction);
        btnTranslated.setBorder(null);
        btnTranslated.setPreferredSize(new Dimension(32, 42));
        leftPanel.add(translatedPanel);
        leftPanel.add(Box.createHorizontalStrut(5));
        leftPanel.add(titlePanel);

        titlePanel.add(titleLabel, "title-view");

        titlePanel.add(titleEditor, "title-edit");

        titleCardLayout.show(titlePanel, "title-view");

        add(actionToolbar, BorderLayout.EAST);
    }

    public void addAction(Action action){
        actionToolbar.add(action);
    }

    /**
     * Wraps the fixed list in a generator that ignores the clicked component and returns the same
     * list on every click.
     */
    public void addActionList(String iconName, int iconSize, String tooltip, List<Action> actions) {
        actionToolbar.add(new DropDownAction(iconName, iconSize, tooltip, (component) -> actions));
    }

    /**
     * The generator is called again on each click, so the offered actions can depend on current
     * state.
     */
    public void addActionList(String iconName, int iconSize, String tooltip, ActionListGenerator gen) {
        actionToolbar.add(new DropDownAction(iconName, iconSize, tooltip, gen));
    }

    public String getTitle() {
        return title;
    }

    /**
     * Refreshes the header for a newly shown model. The workspace is stored first because fixTitle
     * reads it. In the default language the toggle is hidden and translated keeps its previous
     * value. Otherwise translated is loaded from the model, and the toggle is enabled only when
     * the title is editable. Selecting the button directly here fires no "translated" event.
     */
    public void updateTitle(final MTModelHeader model, final MTWorkspaceHeader workspace) {
        this.workspace = workspace;
        titleEditable = isModelEditable(model);
        title = model.getTitle();

        if (services.getStore().getCurrentLanguage().isDefaultLanguage()) {
            btnTranslated.setVisible(false);
        } else {
            btnTranslated.setVisible(true);
            translated = model.isTranslated(services.getStore().getCurrentLanguage());
            btnTranslated.setSelected(translated);
            btnTranslated.setEnabled(titleEditable);
        }

        titleLabel.setText(fixTitle(title));
        titleLabel.setCursor(titleEditable ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Draws a one-pixel separator two pixels above the bottom edge, after the children so that
        // none of them covers it.
        g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
        ((Graphics2D)g).setStroke(new BasicStroke(1.0f));
        g.drawLine(0, getHeight()-2, getWidth(), getHeight()-2);
    }

    /**
     * Fires only on a real change. The old value is the negation of the new one because the flag
     * has just been flipped.
     */
    private void setTranslated(boolean translated){
        if (this.translated != translated){
            this.translated = translated;
            btnTranslated.setSelected(this.translated);
            firePropertyChange("translated", !this.translated, this.translated);
        }
    }

    /**
     * Cuts titles longer than 60 characters to their first 60 plus "...", so a 75-character title
     * becomes 63 characters. It then appends the workspace name in brackets unless that name is
     * "Default"; for example, "Plan" in workspace "Sales" shows as "Plan [Sales]".
     */
    private String fixTitle(String title){

        if (title.length() > 60) {
            title = title.substring(0, 60) + "...";
        }        

        StringBuilder sb = new StringBuilder();
        sb.append(title);
        if (workspace != null){
            String ws = workspace.getTitle();
            if (!"Default".equals(ws)) {
                sb.append(" [").append(ws).append("]");
            }
        }
        return sb.toString();
    }

    /**
     * Decides whether title is editable. User can only edit
     * title if workflow state is draft, editable or under revision.
     *
     * @param model model whose workflow state is to be checked.
     *
     * @return true if workflow state is draft, editable or under revision,
     * false otherwise.
     */
    private boolean isModelEditable(MTModelHeader model) {
        return Arrays.asList(new WorkflowState[] { WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION }).contains(model.getWorkflowState());
    }

    /**
     * Registers the action's accelerator on this panel for the whole focused window, keyed by the
     * keystroke's string form. Actions without an accelerator are skipped, and a later action with
     * the same keystroke replaces the earlier one.
     */
    private void bindKeys(Action action) {
        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (ks != null) {
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ks.toString());
            getActionMap().put(ks.toString(), action);
        }
    }

    /**
     * Inline editor shown on the "title-edit" card: a text field plus confirm and cancel buttons.
     * Enter, the confirm button and focus loss commit the text; Escape and the cancel button
     * discard it.
     */
    private class TitleEditor extends JPanel {

        private final JTextField textField;

        public TitleEditor() {
            setLayout(new HorizontalLayout());
            setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));
            textField = new JTextField(20);
            add(textField);
            
            textField.setFont(textField.getFont().deriveFont(24.0f));
            textField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_MEDIUM), 
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            
            UIToolBar buttons = new UIToolBar(SwingConstants.HORIZONTAL);
            add(buttons);
            buttons.addSpaceLeft();
            buttons.add(new AbstractAction("", UIIconStore.getSmallIcon("check-smaller")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopEdit();
                }
            });
            buttons.add(new AbstractAction("", UIIconStore.getTinyIcon("cancel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancelEdit();
                }
            });

            textField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        stopEdit();
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cancelEdit();
                    }
                }
            });

            textField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // Leaving the field commits, so clicking elsewhere keeps what was typed.
                    stopEdit();
                }
            });
        }

        /**
         * Loads the full title, not the shortened label text, into the field and selects it so
         * that typing replaces it.
         */
        public void edit() {
            if (titleEditable) {
                titleCardLayout.show(titlePanel, "title-edit");
                textField.setText(getTitle());
                textField.selectAll();
                textField.requestFocusInWindow();
                repaint();
            }
        }

        /**
         * Commits only when a title was loaded and the text differs from it; unchanged text just
         * returns to the label. Outside the default language, a committed edit also marks the
         * model as translated through setTranslated, which fires its own event. Every path ends in
         * cancelEdit, which switches back to the label card.
         */
        private void stopEdit(){
            String oldTitle = title;
            if (oldTitle != null && !oldTitle.equals(textField.getText())){

                title = textField.getText();
                titleLabel.setText(fixTitle(title));

                // Fired by the toolbar, whose listeners the boards are, not by this editor.
                DrawingBoardToolbar.this.firePropertyChange("title", oldTitle, title);

                if (!services.getStore().getCurrentLanguage().isDefaultLanguage()) {
                    setTranslated(true);
                }
            }
            cancelEdit();
        }

        private void cancelEdit(){
            // reset the text so the focus loss on hiding does not commit a cancelled edit
            textField.setText(title);
            titleCardLayout.show(titlePanel, "title-view");
            repaint();
        }
    }

    private class DropDownAction extends AbstractAction {
        final ActionListGenerator gen;

        public DropDownAction(String iconName, int iconSize, String tooltip, ActionListGenerator gen) {
            this.gen = gen;

            // Builds the icon address from size and name; for example, size 24 and "print.png"
            // give "icon:o24/print.png".
            String iconURL = "icon:o" + iconSize + "/" + iconName;
            putValue(SMALL_ICON, new HiDpiIcon(URLS.createURL(iconURL)));
            putValue(Action.SHORT_DESCRIPTION, tooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The source is the clicked toolbar button, and the centre of its bounds becomes the
            // menu position.
            JComponent button = (JComponent) e.getSource();
            int x = (int) button.getBounds().getCenterX();
            int y = (int) button.getBounds().getCenterY();

            // An empty list does nothing. Exactly one action runs at once, with this drop-down as
            // the event source and no popup. Two or more are listed in a popup, and their
            // accelerators are also bound on the panel.
            List<Action> actions = gen.generate(button);
            if (!actions.isEmpty()) {
                if (actions.size() == 1) {
                    actions.get(0).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                } else {
                    JPopupMenu menu = new JPopupMenu();
                    actions.stream().forEach(action -> {
                        menu.add(action);
                        bindKeys(action);
                    });

                    menu.show(actionToolbar, x, y);
                }
            }
        }
    }

    /**
     * Supplies the drop-down's actions at click time, given the button that was clicked.
     */
    public interface ActionListGenerator {
        List<Action> generate(JComponent component);
    }
}
