/*
 * Popup that lists one row per attribute of a data object, each with its title and a plug-in
 * editor, and writes edited values back into the attribute map it was given. load() must run
 * before show(). It sorts attributes with the subclass comparator and picks the editor whose ID
 * equals each attribute's input type. It then prepares each value on a background SwingWorker and
 * adds the row on the event thread. Edits update the shared map and a validity flag, and
 * confirming or hiding passes the map to the subclass's save.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Popup that shows and edits the attribute fields of a data object.
 */
public abstract class FieldEditor extends UIPopup {
    /**
     * A copy of the map's keys, so it can be sorted without touching the map.
     */
    private final List<MTAttributeType> attributeTypes;
    private final List<AttributeEditor> attributeEditors;
    /**
     * Data types keyed by ID, looked up by each attribute's data type reference. An unknown
     * reference gives prepare a null type.
     */
    private final Map<String, AttributeDataType> dataTypes;
    private final Map<MTAttributeType, String> attributes;
    private final Dimension minimumSize = new Dimension(500, 100);
    private final JPanel contentPanel = new JPanel();
    private final JScrollPane scrollPane;
    /**
     * When false, every editor component is created disabled.
     */
    private final boolean editable;
    private final String dataObjectUUID;
    /**
     * False while any field in invalidFields has reported bad input.
     */
    private boolean validInput = true;
    private final Set<MTAttributeType> invalidFields = new HashSet<>();
    private JLabel emptyLabel;

    FieldEditor(Services services, Map<MTAttributeType, String> attributes, boolean editable, String dataObjectUUID) {
        super(!attributes.isEmpty(), attributes.isEmpty());
        this.attributes = attributes;
        this.attributeTypes = new ArrayList<>(attributes.keySet());
        this.dataObjectUUID = dataObjectUUID;
        this.editable = editable;
        this.attributeEditors = services.getAttributeEditors();
        dataTypes = new HashMap<>();
        // A later type with the same ID replaces an earlier one.
        services.getAttributeDataTypes().stream().forEach((type) -> {
            dataTypes.put(type.getID(), type);
        });

        MigLayout layout = new MigLayout("fillx", "[][grow]");
        contentPanel.setLayout(layout);
        scrollPane = createScrollPane(contentPanel);
        setMinimumSize(minimumSize);
        add(scrollPane);
    }

    abstract void save(Map<MTAttributeType, String> values);

    abstract Comparator<MTAttributeType> getComparator();

    /**
     * Sizes the scroll pane from the content's current size, so it should follow load()
     * completing. Height is capped by calculateMaxHeight. With a cap of 540, a 700-pixel content
     * gets 540 and a 300-pixel content gets 301.
     */
    @Override
    public void show(Component invoker, int x, int y) {
        int width = contentPanel.getWidth();
        int height = Math.min(contentPanel.getHeight() + 1, calculateMaxHeight());

        scrollPane.setPreferredSize(new Dimension(width, height));
        super.show(invoker, x, y);
    }

    protected boolean isInputValid() {
        return validInput;
    }

    private JScrollPane createScrollPane(JPanel contentPanel) {
        JScrollPane scrollPane = new JScrollPane(contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        return scrollPane;
    }

    /**
     * Returns a future that completes once this row is in the panel. prepare runs off the event
     * thread, and done() runs on it. done() adds the label and editor at the row fixed when append
     * was called, so rows land in sorted order whichever finishes first, and then repacks. Any
     * failure, including one from prepare rethrown by get(), completes the future exceptionally
     * and is logged.
     */
    private CompletableFuture<Void> append(AttributeEditor editor, MTAttributeType attributeType, int row) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {
            @Override
            protected PreparedAttribute doInBackground() throws Exception {
                AttributeDataType dataType = dataTypes.get(attributeType.getDataType());
                return editor.prepare(attributes.get(attributeType), attributeType.getRefinement(), dataType, dataObjectUUID);
            }

            @Override
            protected void done() {
                try {
                    PreparedAttribute result = get();
                    JLabel title = new JLabel(attributeType.getTitle() + ":");
                    title.setIcon(new HiDpiIcon(attributeType.getIconURL()));
                    contentPanel.add(title, "cell 0 " + row + ", gap right 5px, base, left");

                    // Uses whichever widget type the editor's set yields first.
                    AttributeWidget.WidgetType anyWidgetType = editor.getSupportedWidgetTypes().iterator().next();
                    JComponent editComponent = editor.createSwingEditor(edit(attributeType, result), callback(), anyWidgetType);
                    editComponent.setEnabled(editable);
                    contentPanel.add(editComponent, "cell 1 " + row + ", growx, base");
                    pack();

                    completableFuture.complete(null);
                } catch (Exception ex) {
                    completableFuture.completeExceptionally(ex);
                    Logger.getLogger(FieldEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        preparer.execute();
        return completableFuture;
    }

    /**
     * Row for an attribute with no matching editor: its title and a localized placeholder, added
     * at once without background work.
     */
    private void appendUnknown(MTAttributeType attributeType, int row) {
        JLabel title = new JLabel(attributeType.getTitle() + ":");
        title.setIcon(new HiDpiIcon(attributeType.getIconURL()));
        JLabel valueHolder = new JLabel(Babel.getInstance().getLanguageBundle().getString("DrawingBoard.unknownAttributeEditor"));

        contentPanel.add(title, "cell 0 " + row + ", gap right 5px, base, left");
        contentPanel.add(valueHolder, "cell 1 " + row + ", growx, base");
    }

    /**
     * Returns a future that completes when every row has been added, or exceptionally if any
     * prepare fails. Rows are counted only for attributes that get one, so skipped rich-text
     * attributes leave no gaps; types A, rich-text B and C go to rows 0 and 1. If no attribute
     * gets a row, the empty message is shown instead.
     */
    public CompletableFuture<Void> load() {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int size = attributeTypes.size();
        int row = 0;

        if (size == 0) {
            initEmptyFields();
            futures.add(CompletableFuture.completedFuture(null));
        } else {
            Collections.sort(attributeTypes, getComparator());
            for (MTAttributeType attributeType : attributeTypes) {
                // Should not use a rich text editor for text fields
                String inputType = attributeType.getInputType();

                if (!inputType.equals("rich-text-editor")) {
                    AttributeEditor attributeEditor = null;
                    // The first editor whose ID equals the input type is used.
                    for (AttributeEditor candidate : attributeEditors) {
                        if (candidate.getID().equals(inputType)) {
                            attributeEditor = candidate;
                            break;
                        }
                    }

                    if (attributeEditor != null) {
                        futures.add(append(attributeEditor, attributeType, row));
                    } else {
                        appendUnknown(attributeType, row);
                    }
                    ++row;
                }
            }

            if (row == 0) {
                initEmptyFields();
                futures.add(CompletableFuture.completedFuture(null));
            }
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Uses the display mode of the device this popup is on; for example, a 1200-pixel-high screen
     * gives a limit of 600.
     */
    private int calculateMaxHeight() {
        int screenHeight = getGraphicsConfiguration().getDevice().getDisplayMode().getHeight();
        int relation = 2;
        return screenHeight / relation;
    }

    /**
     * Binds one field's editor to this popup, which hears back through setValue and setInvalid.
     */
    private Edit edit(MTAttributeType attributeType, PreparedAttribute prepared) {
        return new Edit() {
            @Override
            public PreparedAttribute getPreparedAttribute() {
                return prepared;
            }

            @Override
            public void setValue(String value) {
                // Writes into the map given to the constructor, which save() later receives. The
                // single validity flag is valid only while no field is invalid.
                attributes.put(attributeType, value);
                invalidFields.remove(attributeType);
                validInput = invalidFields.isEmpty();
            }

            @Override
            public void setInvalid(String cause) {
                // Any invalid field keeps the whole input invalid until a value is set for that
                // field again.
                invalidFields.add(attributeType);
                validInput = false;
            }
        };
    }

    private EditCallback callback() {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
            }

            @Override
            public void cancelled() {
            }
        };
    }

    /**
     * Saves only when there are attributes, so a popup showing the empty message never calls save.
     */
    @Override
    protected void onConfirm() {
        if (!attributes.isEmpty()) {
            save(attributes);
        }
    }

    /**
     * Leaves the map as edited; values already written by setValue stay in it.
     */
    protected void onCancel() {
    }

    /**
     * Hiding saves the same way as confirming.
     */
    protected void onHide() {
        onConfirm();
    }

    /**
     * Shows the localized empty message and takes the 500 by 100 minimum as the preferred size.
     */
    private void initEmptyFields() {
        emptyLabel = new JLabel();
        emptyLabel.setText(Babel.getInstance().getLanguageBundle().getString("DrawingBoard.fields.empty"));
        contentPanel.add(emptyLabel);
        setPreferredSize(minimumSize);
    }
}
