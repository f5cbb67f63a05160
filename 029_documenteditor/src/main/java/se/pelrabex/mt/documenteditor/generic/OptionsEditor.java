/*
 * Edits a metadata value that is a set of selected option keys, showing a drop-down for single
 * selection or a checkbox table for multiple selection. One OptionsModel backs both views: it acts
 * as table model and combo box model over the same option list and selected-key set, and
 * getCurrentValue reads the selection back from it. When the descriptor supplies a creator, saver
 * or remover, the toolbar buttons and title edits run those callbacks on a SwingWorker. The option
 * list is then updated on the event thread once they finish. Both view setups read the model, so
 * it must be built in init before either runs.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class OptionsEditor extends MetaDataEditor<Collection<String>> {

    /**
     * Built in init only when the type has an options input descriptor; both views and
     * getCurrentValue read through it.
     */
    private OptionsModel model;
    /**
     * Bold title with its icon; only the drop-down layout places it, but its width is reported for
     * alignment in either mode.
     */
    private final JLabel titleLabel = new JLabel();

    public OptionsEditor(Document document,
            MetaData.OptionsValue metaData,
            BiConsumer<MetaDataEditor, Boolean> invalidator,
            Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, metaData, invalidator, editorLookup);
        init(metaData);
    }

    @Override
    void updateCurrentValue(Collection<String> data) {
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
    }

    @Override
    protected Collection<String> getCurrentValue() {
        // Returns a copy of the selected keys, so callers cannot change the model's selection
        // through it.
        return model.getSelectedKeys();
    }

    @Override
    public int getPreferredLabelWidth() {
        return titleLabel.getPreferredSize().width;
    }

    @Override
    public void setLabelWidth(int labelWidth) {
        // Keeps the current preferred height and replaces only the width, so labels of several
        // editors can line up at one width.
        titleLabel.setPreferredSize(new Dimension(
                labelWidth, titleLabel.getPreferredSize().height));
    }

    /**
     * Casts the descriptor to an options descriptor, builds the model from the current data and
     * editability, then picks the layout: single selection gets a drop-down, otherwise a table.
     */
    private void init(MetaData.OptionsValue metaData) {
        metaData.getType().getInputDescriptor()
                .map(InputDescriptor.OptionsDescriptor.class::cast)
                .ifPresent(descriptor -> {
            // The model copies the stored keys into its own set, so later edits change that copy
            // rather than the metadata's collection.
            model = new OptionsModel(data.getType().getTitle(), descriptor,
                    metaData.getData(), metaData.getType().isEditable(document));
            titleLabel.setText(data.getType().getTitle() + ":");
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            Icon icon = data.getType().getIcon();
            titleLabel.setIcon(icon);
            if (descriptor.isSingleSelection()) {
                initDropDown();
            } else {
                initTable();
            }
        });
    }

    private void initTable() {
        // The toolbar column is added only when options can be created or removed; otherwise the
        // table takes the full width.
        boolean showToolBar = model.isCreateEnabled() || model.isRemoveEnabled();
        if (showToolBar) {
            // The second column is fixed at 32 pixels to hold the vertical toolbar.
            setLayout(new MigLayout("ins 0", "[grow,fill][32!]", "[grow,fill]"));
        } else {
            setLayout(new MigLayout("ins 0", "[grow,fill]", "[grow,fill]"));
        }
        JTable table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Column 0 holds the selection checkbox, capped at 30 pixels, with a select-all header.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.getColumnModel().getColumn(0).setHeaderRenderer(
                new UISelectAllTableHeader(table.getTableHeader()));
        // Shows the title text with the row's option icon, looked up by row index in the model's
        // option list.
        TableCellRenderer renderer = new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof String) {
                    setText((String) value);
                    setIcon(model.getOption(row).getIcon());
                }
                return this;
            }
        };
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        // Also used as the default for Object columns; column 0 reports Boolean, so it keeps the
        // checkbox renderer.
        table.setDefaultRenderer(Object.class, renderer);
        JScrollPane scrollPane = new JScrollPane(table);
        // A non-editable type disables the whole table, so neither checkboxes nor titles can
        // change.
        table.setEnabled(model.isEditable());
        add(scrollPane, "cell 0 0");
        if (showToolBar) {
            UIToolBar toolBar = new UIToolBar(SwingConstants.VERTICAL);
            if (model.isCreateEnabled()) {
                toolBar.addTop(new AbstractAction("", new HiDpiIcon(
                        URLS.createURL("icon:t24/plus.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        model.createOption();
                    }

                });
            }
            if (model.isRemoveEnabled()) {
                Action removeAction = new AbstractAction("", new HiDpiIcon(
                        URLS.createURL("icon:t24/trash.png"))) {

                    {
                        // Starts disabled until the selection listener sees at least one selected
                        // row.
                        setEnabled(false);
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Maps the selected rows to their options and hands them to the model,
                        // which calls the remover in the background.
                        model.removeOption(IntStream.of(table.getSelectedRows()).
                                mapToObj(model::getOption).
                                collect(Collectors.toSet()));
                    }

                };
                toolBar.addTop(removeAction);
                // Acts only on the final selection event, not while the value is still adjusting,
                // so the button is not toggled mid-drag.
                table.getSelectionModel().addListSelectionListener(evt -> {
                    if (!evt.getValueIsAdjusting()) {
                        removeAction.setEnabled(table.getSelectedRows().length > 0);
                    }
                });
            }
            add(toolBar,"cell 1 0");
        }
    }

    private void initDropDown() {
        // Two rows: the title label above, and the combo box below with a 300-pixel minimum width.
        this.setLayout(new MigLayout("ins 0", "[grow]", "[][]"));

        // The combo box shares the table's model; its selected item reads and writes the model's
        // key set.
        JComboBox combo = new JComboBox(model);
        combo.setRenderer(new UIListCellRenderer() {

            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof InputDescriptor.OptionsDescriptor.Option) {
                    InputDescriptor.OptionsDescriptor.Option option
                            = (InputDescriptor.OptionsDescriptor.Option) value;
                    label.setText(option.getTitle());
                    label.setIcon(option.getIcon());
                } else {
                    // Null is the no-selection entry when selection is optional; a single space
                    // keeps the row from rendering at zero height.
                    label.setText(" ");
                    label.setIcon(null);
                }
            }

        });
        combo.setEnabled(model.isEditable());

        add(titleLabel, "cell 0 0, grow");
        add(combo, "cell 0 1, w 300::");
    }

    /**
     * Adapts one option list and one key set to both JTable and JComboBox; table events use
     * AbstractTableModel's listeners, and list events use the same listenerList under
     * ListDataListener.
     */
    private static class OptionsModel extends AbstractTableModel implements ComboBoxModel {

        private final String title;
        private final List<InputDescriptor.OptionsDescriptor.Option> options;
        /**
         * Keys of the selected options; a HashSet, so duplicate keys collapse and order is not
         * kept.
         */
        private final Collection<String> selected;
        private final boolean editable;
        /**
         * When false, the combo box gets an extra null entry at index 0 meaning no selection.
         */
        private final boolean selectionRequired;
        /**
         * A null creator or remover hides its toolbar button, and a null saver makes titles
         * read-only.
         */
        private final Supplier<InputDescriptor.OptionsDescriptor.Option> creator;
        private final Consumer<InputDescriptor.OptionsDescriptor.Option> saver;
        private final Consumer<Collection<InputDescriptor.OptionsDescriptor.Option>> remover;

        public OptionsModel(String title, InputDescriptor.OptionsDescriptor descriptor,
                Collection<String> selected, boolean editable) {
            this.title = title;
            this.options = new ArrayList<>(descriptor.getOptions());
            this.selected = new HashSet<>(selected);
            this.editable = editable;
            this.selectionRequired = descriptor.isSelectionRequired();
            this.creator = descriptor.getCreator();
            this.saver = descriptor.getSaver();
            this.remover = descriptor.getRemover();
        }

        public Collection<String> getSelectedKeys() {
            // Returns a fresh copy on each call.
            return new HashSet<>(selected);
        }

        public boolean isEditable() {
            return editable;
        }

        public InputDescriptor.OptionsDescriptor.Option getOption(int row) {
            return options.get(row);
        }

        public boolean isCreateEnabled() {
            return creator != null;
        }

        /**
         * Runs the creator off the event thread, then appends the result and fires an insert for
         * the new last row; with 4 options already present, the event covers row 4.
         */
        public void createOption() {
            new SwingWorker<InputDescriptor.OptionsDescriptor.Option, Void>() {
                @Override
                protected InputDescriptor.OptionsDescriptor.Option doInBackground() throws Exception {
                    return creator.get();
                }

                @Override
                protected void done() {
                    try {
                        options.add(get());
                        fireTableRowsInserted(options.size() - 1, options.size() - 1);

                    } catch (ExecutionException | InterruptedException ex) {
                        // A failed or interrupted creator is rethrown as an unchecked exception on
                        // the event thread, and nothing is added.
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }

        public boolean isRemoveEnabled() {
            return remover != null;
        }

        /**
         * The remover runs first in the background; rows are deleted locally only after it
         * completes without an exception.
         */
        public void removeOption(Collection<InputDescriptor.OptionsDescriptor.Option> toRemove) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    remover.accept(toRemove);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // Removes options one at a time with an event per index, so each index
                        // matches the list after the earlier removals; options not found are
                        // skipped.
                        toRemove.forEach(option -> {
                            int index = options.indexOf(option);
                            if (index >= 0) {
                                options.remove(index);
                                fireTableRowsDeleted(index, index);
                            }
                        });
                    } catch (ExecutionException | InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }

        @Override
        public int getSize() {
            // With three options and selection optional, the size is 4: the null entry plus the
            // three options.
            return options.size() + (selectionRequired ? 0 : 1);
        }

        @Override
        public Object getElementAt(int index) {
            // In that case index 0 yields null and index 1 yields options.get(0).
            if (index == 0 && !selectionRequired) {
                return null; //none
            }
            return options.get(index - (selectionRequired ? 0 : 1));
        }

        @Override
        public Object getSelectedItem() {
            // Takes any selected key and returns the option with that key, or null when nothing is
            // selected or no option matches.
            return selected.stream().findAny().flatMap(
                    key -> options.stream().filter(o -> key.equals(o.getKey())).findAny()).
                    orElse(null);
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // Replaces the whole selection, leaving at most one key, as single selection expects.
            selected.clear();
            if (anItem != null) {
                selected.add(((InputDescriptor.OptionsDescriptor.Option) anItem).getKey());
            }
            // Indices -1,-1 mark a change of the selected item, the form JComboBox listens for.
            ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
            for (ListDataListener l : listenerList.getListeners(ListDataListener.class)) {
                l.contentsChanged(evt);
            }
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            this.listenerList.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            this.listenerList.remove(ListDataListener.class, l);
        }

        @Override
        public int getRowCount() {
            return options.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                String key = options.get(rowIndex).getKey();
                // Column 0 yields a Boolean telling whether the row's key is selected; column 1
                // yields the option title.
                return selected.contains(key);
            } else {
                return options.get(rowIndex).getTitle();
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes to cells the table cannot edit are ignored.
            if (isCellEditable(rowIndex, columnIndex)) {
                if (columnIndex == 0) {
                    String key = options.get(rowIndex).getKey();
                    if (Boolean.TRUE.equals(aValue)) {
                        selected.add(key);
                    } else {
                        selected.remove(key);
                    }
                } else {
                    InputDescriptor.OptionsDescriptor.Option option = options.get(rowIndex);
                    // The title is set on the option at once and the saver runs in the background;
                    // a failure surfaces on the event thread, but the new title stays.
                    option.setTitle((String) aValue);
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            saver.accept(option);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (ExecutionException | InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }

                    }.execute();
                }
                // Refreshes the row after either a checkbox toggle or a title change.
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Checkboxes are editable whenever the model is; titles also need a saver.
            return editable && (columnIndex == 0 || saver != null);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            // The checkbox column has a blank header; the title column shows the metadata type's
            // title.
            return column == 0 ? " " : title;
        }

    }

}
