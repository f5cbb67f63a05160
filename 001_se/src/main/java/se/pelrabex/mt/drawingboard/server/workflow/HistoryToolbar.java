/*
 * Draws the header strip of a history page. The left side holds back/forward buttons and the page
 * title, the right side holds a toolbar of actions supplied by the caller, and a gray rule runs
 * near the bottom edge. Callers add single buttons with addAction, or drop-down menus with
 * addActionList, which wraps either a fixed list or a generator in the inner DropDownAction. On
 * each click, DropDownAction asks its generator for the actions. It runs a lone action directly,
 * or else shows the actions in a popup and binds their accelerator keys to this panel.
 */
package se.pelrabex.mt.drawingboard.server.workflow;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Toolbar shown at the top of the history page.
 */
public class HistoryToolbar extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Services services;
    private final JLabel titleLabel = new JLabel();
    /**
     * Right-hand toolbar. addAction and addActionList put buttons here, and DropDownAction also
     * shows its popup relative to it.
     */
    private final UIToolBar actionToolbar = new UIToolBar(SwingConstants.HORIZONTAL);

    public HistoryToolbar(final Services services,
            Page historyPage) {
        this.services = services;
        setLayout(new BorderLayout());

        JPanel leftPanel = new JPanel();
        add(leftPanel,
                BorderLayout.CENTER);
        leftPanel.setLayout(new HorizontalLayout());
        // Five-pixel gaps come before the navigation buttons and before the title.
        leftPanel.add(Box.createHorizontalStrut(5));

        UIToolBar navToolbar = new UIToolBar(SwingConstants.HORIZONTAL);
        // The back/forward actions belong to the shell, so these buttons share the shell's
        // navigation state.
        navToolbar.add(services.getShell().getBackAction());
        navToolbar.add(services.getShell().getForwardAction());
        leftPanel.add(navToolbar);
        
        leftPanel.add(Box.createHorizontalStrut(5));

        titleLabel.setText(fixTitle(historyPage.getTitle()));
        titleLabel.setFont(titleLabel.getFont().deriveFont(24f));
        // Medium gray, with 141 on each RGB channel.
        titleLabel.setForeground(new Color(141,
                141,
                141));

        leftPanel.add(titleLabel);

        add(actionToolbar,
                BorderLayout.EAST);

        // Keeps the width the layout computed but forces the height to 68 pixels.
        setPreferredSize(new Dimension(getPreferredSize().width,
                68));
    }

    public void addAction(Action action) {
        actionToolbar.add(action);
    }

    public void addActionList(String iconName,
            int iconSize,
            String tooltip,
            List<Action> actions) {
        actionToolbar.add(new DropDownAction(iconName,
                iconSize,
                tooltip,
                (invoker) -> actions));
    }

    public void addActionList(String iconName,
            int iconSize,
            String tooltip,
            DrawingBoardToolbar.ActionListGenerator gen) {
        // Here the generator is called on each click with the button that was pressed, so the menu
        // contents can differ from click to click.
        actionToolbar.add(new DropDownAction(iconName,
                iconSize,
                tooltip,
                gen));
    }

    @Override
    public void paint(Graphics g) {
        // The children are painted first, so the rule is drawn over them. For a height of 68, the
        // line runs at y = 66 across the full width.
        super.paint(g);

        g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
        ((Graphics2D) g).setStroke(new BasicStroke(1));
        g.drawLine(0,
                getHeight() - 2,
                getWidth(),
                getHeight() - 2);

    }

    private String fixTitle(String title) {
        // A 75-character title becomes its first 60 characters plus "...", 63 in all. A title of
        // 60 characters or fewer is kept as is. A null title fails here on length().
        if (title.length() > 60) {
            title = title.substring(0,
                    60) + "...";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        return sb.toString();
    }

    private void bindKeys(Action action) {
        // Actions with no accelerator are skipped. The key stroke's toString is used as the
        // action-map key. WHEN_IN_FOCUSED_WINDOW makes the key fire anywhere in the window.
        // Binding the same stroke again replaces the earlier entry.
        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (ks != null) {
            getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(ks,
                    ks.toString());
            getActionMap().put(ks.toString(),
                    action);
        }
    }

    /**
     * An inner, non-static class, so it can reach actionToolbar and bindKeys on the enclosing
     * toolbar.
     */
    private class DropDownAction extends AbstractAction {

        final DrawingBoardToolbar.ActionListGenerator gen;

        public DropDownAction(String iconName,
                int iconSize,
                String tooltip,
                DrawingBoardToolbar.ActionListGenerator gen) {
            this.gen = gen;
            // For example, size 24 and name "scales.png" give "icon:o24/scales.png".
            String iconURL = "icon:o" + iconSize + "/" + iconName;
            putValue(Action.SMALL_ICON,
                    new HiDpiIcon(URLS.createURL(iconURL)));
            putValue(Action.SHORT_DESCRIPTION,
                    tooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The source must be a JComponent, meaning the toolbar button. Any other source fails
            // this cast.
            JComponent button = (JComponent) e.getSource();
            // getBounds is in the coordinates of the button's parent, and the menu opens at this
            // point relative to actionToolbar, the container the button was added to.
            int x = (int) button.getBounds().getCenterX();
            int y = (int) button.getBounds().getCenterY();
            List<Action> actions = gen.generate(button);
            // An empty list does nothing: no menu, no action.
            if (actions.isEmpty()) {
                return;
            }
            if (actions.size() == 1) {
                // A single action is fired at once, with this DropDownAction as the event source,
                // and no menu is shown.
                actions.get(0).actionPerformed(new ActionEvent(this,
                        ActionEvent.ACTION_FIRST,
                        null));
            } else {
                // A new menu is built on each click. The key bindings made here stay in place
                // after the menu closes.
                JPopupMenu menu = new JPopupMenu();
                actions.stream().forEach((action) -> {
                    menu.add(action);
                    bindKeys(action);
                });
                menu.show(actionToolbar,
                        x,
                        y);
            }
        }
    }
}
