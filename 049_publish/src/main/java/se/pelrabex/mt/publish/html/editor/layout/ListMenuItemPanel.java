/*
 * Edits a ListMenuItem by offering each published list passed to the constructor as one radio
 * button in a scrollable column, plus two checkboxes for showing results and for filtering on the
 * active model. load builds the buttons from the available lists, picks the item's list or falls
 * back to the first one, and tells the owning MenuItemDialog whether OK may be pressed. Selecting
 * a button goes through listSelected, which enables the filter checkbox only for lists whose
 * result type is not MODEL. save copies the checkbox states and the selected button's list back
 * into the item.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.layout.ListMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;

public class ListMenuItemPanel extends MenuItemPanel {

    /**
     * Replaced by the constructor argument. Its order is the order of the radio buttons and
     * decides which list is the fallback selection.
     */
    private List<PublishListProvider.PublishedList> availableLists = new ArrayList<>();
    /**
     * Filled by load with one selector per available list and scanned by save to find the chosen
     * list.
     */
    private List<ListSelector> selectors = new ArrayList<>();

    public ListMenuItemPanel(MenuItemDialog dialog,
            List<PublishListProvider.PublishedList> availableLists) {
        super(dialog);
        this.availableLists = availableLists;
        // Must run before the setText calls below, because those overwrite the default captions
        // set in initComponents with localized strings.
        initComponents();

        cbShowResults
                .setText(Babel.getInstance().getString("ListMenuItemPanel.showResults"));
        cbFilterOnActiveModel
                .setText(Babel.getInstance().getString("ListEditor.filterOnActiveModel"));
    }

    @Override
    public void load(MenuItem item) {
        ListMenuItem listItem = (ListMenuItem) item;
        cbShowResults.setSelected(listItem.isShowResults());
        cbFilterOnActiveModel.setSelected(listItem.isFilterOnActiveModel());

        PublishListProvider.PublishedList selectedList = listItem.getList();
        // Falls back to the first available list when the item has no list or its list is no
        // longer offered; e.g. item list X with available [A, B] selects A. With no lists at all,
        // the item's own value is kept and no button is created.
        if ((selectedList == null
                || !availableLists.contains(selectedList))
                && !availableLists.isEmpty()) {
            selectedList = availableLists.get(0);
        }

        JPanel panel = new JPanel(new VerticalLayout());
        for (PublishListProvider.PublishedList list : availableLists) {
            ListSelector selector = new ListSelector(list, selectedList);
            // The button group keeps at most one radio button selected at a time.
            buttonGroup1.add(selector);
            panel.add(selector);
            selectors.add(selector);
        }

        spLists.setViewportView(panel);
        // With nothing to choose from, OK stays disabled, so save cannot run without a selection.
        getDialog().setOkButtonEnabled(!availableLists.isEmpty());
        // Needed because the buttons were created already selected, before their listeners were
        // added, so no selection event has updated the filter checkbox yet.
        listSelected(selectedList);
    }

    @Override
    public void save(MenuItem item) {
        ListMenuItem listItem = (ListMenuItem) item;
        listItem.setShowResults(cbShowResults.isSelected());
        listItem.setFilterOnActiveModel(cbFilterOnActiveModel.isSelected());
        // Takes the first selected button. If none is selected, the item's list is left as it was.
        for (ListSelector selector : selectors) {
            if (selector.isSelected()) {
                listItem.setList(selector.list);
                break;
            }
        }
    }

    /**
     * Enables the filter checkbox only for a non-null list whose result type is not MODEL. Its
     * ticked state is left unchanged either way.
     */
    private void listSelected(PublishListProvider.PublishedList list) {
        cbFilterOnActiveModel
                .setEnabled(list != null && list.getResultType() != MTListHeader.ResultType.MODEL);
    }

    /**
     * Radio button that remembers its published list and reports its own selection to
     * listSelected.
     */
    private class ListSelector extends JRadioButton {

        private PublishListProvider.PublishedList list;

        public ListSelector(PublishListProvider.PublishedList list,
                PublishListProvider.PublishedList selectedList) {
            // The initial selected state is decided by equals, so the selectedList chosen in load
            // starts selected. The listener added afterwards does not see this initial state.
            super(list.getTitle(), list.equals(selectedList));
            this.list = list;
            this.addItemListener((ItemEvent evt) -> {
                // Deselection events are ignored, so only the newly selected list updates the
                // filter checkbox.
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    listSelected(list);
                }
            });
        }

    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        cbShowResults = new JCheckBox();
        spLists = new JScrollPane();
        cbFilterOnActiveModel = new JCheckBox();

        cbShowResults.setText("Show results in menu");

        cbFilterOnActiveModel.setText("Filter on active model");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the list pane stretches to fill the width (preferred 266), and the two
        // checkboxes sit left-aligned beneath it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout
                                        .createParallelGroup(
                                                GroupLayout.Alignment.LEADING)
                                        .addComponent(spLists,
                                                GroupLayout.DEFAULT_SIZE, 266,
                                                Short.MAX_VALUE)
                                        .addGroup(layout
                                                .createSequentialGroup()
                                                .addGroup(layout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                cbFilterOnActiveModel)
                                                        .addComponent(
                                                                cbShowResults))
                                                .addGap(0, 0,
                                                        Short.MAX_VALUE)))
                                .addContainerGap()));
        // Vertically, the list pane takes any extra height (preferred 233). Below it come the
        // show-results checkbox and then the filter checkbox.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(spLists, GroupLayout.DEFAULT_SIZE, 233,
                                Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbShowResults)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbFilterOnActiveModel)
                        .addContainerGap()));
    }


    // Variables declaration
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox cbFilterOnActiveModel;
    private javax.swing.JCheckBox cbShowResults;
    private javax.swing.JScrollPane spLists;
    // End of variables declaration
}
