package se.pelrabex.extensions.ui.editors;

import java.util.UUID;

/**
 * Plug-in service that edits objects of some kinds, such as documents or attribute types.
 */
public interface EditorFactory {

    UUID getUUID();

    String getName();

    /**
     * @param requestedContext what part of the object to edit, may be null
     */
    EditSupport getSupport(Object toEdit, String requestedContext);

    Editor getEditor(EditSupport support);
}
