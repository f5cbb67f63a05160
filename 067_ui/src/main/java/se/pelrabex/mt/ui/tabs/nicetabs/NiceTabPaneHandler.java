/*
 * Keeps the custom tab components held by a NiceTabbedPaneUI tab container in step with a
 * JTabbedPane. The handler listens for property changes on the pane's accessible context: it
 * re-adds a tab component when its index changes, moves its selection listener to a new selection
 * model, and refreshes titles, tooltips and icons when visible data changes. Selection changes
 * then mark exactly the selected DefaultTabComponent as selected.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small utility to update visual components if, ie, changed.
 */
class NiceTabPaneHandler implements PropertyChangeListener, ChangeListener {

    private final JTabbedPane tabs;

    public NiceTabPaneHandler(JTabbedPane tabs) {
        this.tabs = tabs;
        // Every property name handled below arrives through this accessible context listener, not
        // through a listener on the pane itself.
        tabs.getAccessibleContext().addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The container is cleaned before the component is re-added, and the component is marked
        // selected right away if its new index is the current selection.
        if (evt.getPropertyName().equals("indexForTabComponent")) {
            NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> container.cleanUpTabs());
            // Unboxing the new value assumes it is a non-null Integer.
            int newIndex = (int)evt.getNewValue();
            Component tabComponent = tabs.getTabComponentAt(newIndex);
            if (tabComponent != null) {
                NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> container.add(tabComponent));
            }
            if (newIndex == tabs.getSelectedIndex() && tabComponent instanceof DefaultTabComponent) {
                ((DefaultTabComponent)tabComponent).setSelected(true);
            }
        } else if (evt.getPropertyName().equals("model")) {
            // Moving the listener keeps stateChanged tied to the current selection model; a null
            // on either side is skipped.
            SingleSelectionModel old = (SingleSelectionModel)evt.getOldValue();
            SingleSelectionModel aNew = (SingleSelectionModel)evt.getNewValue();
            if (old != null) {
                old.removeChangeListener(this);
            }
            if (aNew != null) {
                aNew.addChangeListener(this);
            }
        } else if (evt.getPropertyName().equals("AccessibleVisibleData")) {
            // A tab added after the UI was installed gets its DefaultTabComponent here, as
            // installUI gives one to the tabs that were there before.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                ((NiceTabbedPaneUI) tabs.getUI()).tabComponentAt(tabs, i);
            }
            NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> {
                container.getTabs().stream().forEach(page -> {
                    // This exact class test leaves subclasses of DefaultTabComponent untouched
                    // here, while stateChanged uses instanceof and reaches them too.
                    if (page.tab().getClass() == DefaultTabComponent.class) {
                        ((DefaultTabComponent)page.tab()).setTitle(tabs.getTitleAt(page.tabPaneIndex()));
                        ((DefaultTabComponent)page.tab()).setToolTipText(tabs.getToolTipTextAt(page.tabPaneIndex()));
                        ((DefaultTabComponent)page.tab()).setIcon(tabs.getIconAt(page.tabPaneIndex()));
                    }
                });
            });
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        NiceTabbedPaneUI.getTabContainer(tabs).ifPresent(container -> {
            container.getTabs().forEach(page -> {
                if (page.tab() instanceof DefaultTabComponent) {
                    ((DefaultTabComponent)page.tab()).setSelected(false);
                }
            });
            // An index of -1 means nothing is selected, for example on an empty pane, so every tab
            // stays unselected.
            int index = tabs.getSelectedIndex();
            if (index != -1) {
                Component c = tabs.getTabComponentAt(index);
                if (c instanceof DefaultTabComponent) {
                    ((DefaultTabComponent)c).setSelected(true);
                }
            }
        });
    }

}
