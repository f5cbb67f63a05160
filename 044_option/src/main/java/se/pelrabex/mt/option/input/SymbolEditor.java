/*
 * Supplies a cell editor for attributes whose data type ID is the symbol attribute ID. The host
 * hands in the store and icon factory through the two setters, and createSwingEditor reads both.
 * To build an editor it parses the attribute's refinement to find a symbol type and writes a list
 * script filtering on that type into a fresh repository list. It then gives that list to a
 * ListView together with the edit and callback. prepare wraps the raw value, refinement and data
 * type unchanged.
 */
package se.pelrabex.mt.option.input;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;

public class SymbolEditor implements AttributeEditor {
    
    /**
     * Both collaborators sit in atomic references so that a value set by the host on one thread is
     * visible to editor construction on another; both stay null until their setters run.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> icons = new AtomicReference<>();


    @Override
    public boolean isSupported(AttributeDataType type) {
        if (type.getID().equals("se.pelrabex.symbol.attribute")) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        // The bundle is looked up on every call, so the name follows whatever locale
        // ResourceBundle resolves at that moment; a missing bundle or key throws
        // MissingResourceException.
        ResourceBundle res = ResourceBundle.getBundle("i18n");
        return res.getString("symbol.editor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.symbol.editor";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(AttributeWidget.WidgetType.CELL);
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
        // No lookup or validation happens here: the value holder UUID is ignored, and the
        // anonymous attribute returns the three other arguments exactly as given.
        return new PreparedAttribute() {
            
            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getRefinement() {
                return refinement;
            }

            @Override
            public AttributeDataType getDataType() {
                return dataType;
            }
        };
    }

    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
        PreparedAttribute prepared = edit.getPreparedAttribute();
        // The symbol type comes from the first refinement element, at row 0, column 0, so the
        // refinement must contain at least one element.
        Refinement refinement = prepared.getDataType().createRefinement(prepared.getRefinement());
        RefinementElement element = refinement.getElements().get(0);
        String symbolTypeString = element.getValueAt(0, 0);
        // The symbol type is concatenated straight into the filter line; a type string T yields
        // the line "sequence selecting any s@T".
        String symbolList = "list {\n"
                + "    actionobject is static;\n"
                + "    show all matching (f);\n"
                +"\n"
                +"    filter f {\n"
                +"        sequence selecting any s@"+symbolTypeString+"\n"
                +"    }\n"
                + "}";
        // Each editor gets its own list named by a random UUID, so two open editors never share a
        // model; setStore must already have been called or store.get() returns null here.
        MTList mtList = store.get().getCurrentRepository().createList(true, UUID.randomUUID().toString());
        mtList.setScript(symbolList);
        // icons.get() is passed as it is, so the ListView receives null if setIconFactory has not
        // run yet.
        ListView result = new ListView(icons.get(),edit,callback);
        result.setModel(mtList);
        return result;
    }

    @Override
    public boolean isFullWidth(PreparedAttribute preparedAttribute) {
        return false;
    }

    @Override
    public void setStore(MTStore store) {
        this.store.set(store);
    }

    @Override
    public void setIconFactory(DrawableIconFactory factory) {
        icons.set(factory);
    }

    /**
     * Runs r on the Swing event thread, inline when already on it and otherwise blocking until it
     * finishes; an interruption, or an exception thrown by r, is logged at SEVERE and not
     * rethrown.
     */
    private void invokeOrWait(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException ex) {
                Logger.getLogger(SymbolEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(SymbolEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
