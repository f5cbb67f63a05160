/*
 * Keeps one Swing editor alive while a workspace is open, and feeds it the attribute editors, data
 * types and model extensions that the component runtime binds in. The bind and unbind methods
 * update three sets and push each change into the editor if one exists. activateEditor builds a
 * fresh editor from the store's current languages and those sets, and deactivateEditor stops and
 * disposes it. Every write to the editor field and to the three sets runs through invokeORWait, so
 * it happens on the event dispatch thread while the caller blocks.
 */
package se.pelrabex.mt.attributeeditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;

public class Factory implements EditorFactory {

    /**
     * The set itself is passed to the editor on each change, and it is only changed inside
     * invokeORWait runnables.
     */
    private final Set<AttributeDataType> dataTypes = new HashSet<>();
    private final Set<AttributeEditor> attributeEditors = new HashSet<>();
    private final Set<ModelExtension> modelExtensions = new HashSet<>();
    /**
     * This fixed value is what getUUID returns, so the factory keeps the same identity on every
     * run.
     */
    private final UUID uuid = UUID.fromString("4e5d2ef0-191a-11e2-892e-0800200c9a66");
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Keyed by language ID, so an edited language replaces its old entry instead of sitting beside
     * it.
     */
    private final Map<Long, MTLanguage> languages = new HashMap<>();
    private MTLanguage activeLanguage;

    /**
     * Null when no workspace is open, so every use of this field checks for null first.
     */
    private Editor editor;
    private MTStore store;

    /**
     * repositoryOpened does nothing, which leaves creating the editor to workspaceOpened.
     */
    private final MTRepositoryStateListener repoStateListener = new MTRepositoryStateListener() {

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        public void workspaceOpened(MTWorkspaceHeader workspace) {
            activateEditor();
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            deactivateEditor();
        }
    };

    private void removeListeners() {
        // The store is null until setStore has run once, so there are no listeners to detach yet.
        if (store != null) {
            store.removeLanguageListener(languageListener);
            store.removeRepositoryStateListener(repoStateListener);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="OSGi-DS methods">
    protected void deactivate(ComponentContext cc) {
        // Listeners are detached first, so that no later store event can build a new editor after
        // this one is disposed.
        removeListeners();
        deactivateEditor();
    }

    protected void setStore(MTStore store) {
        // The old editor and listeners belong to the previous store, so both are dropped before
        // the swap. If a repository is already open, the editor is rebuilt at once, because no
        // workspaceOpened event will arrive for it.
        deactivateEditor();
        removeListeners();
        this.store = store;
        this.store.addRepositoryStateListener(repoStateListener);
        this.store.addLanguageListener(languageListener);
        if (store.getCurrentRepository() != null) {
            activateEditor();
        }
    }

    protected void addAttributeEditor(AttributeEditor attributeEditor) {
        // The updated set is handed to the editor again so that an open editor sees the change.
        Runnable runnable = () -> {
            this.attributeEditors.add(attributeEditor);
            if (this.editor != null) {
                this.editor.setAttributeEditors(this.attributeEditors);
            }
        };
        invokeORWait(runnable);
    }

    protected void removeAttributeEditor(AttributeEditor attributeEditor) {
        Runnable runnable = () -> {
            this.attributeEditors.remove(attributeEditor);
            if (this.editor != null) {
                this.editor.setAttributeEditors(this.attributeEditors);
            }
        };
        invokeORWait(runnable);
    }

    protected void addAttributeDataType(AttributeDataType type) {
        Runnable runnable = () -> {
            this.dataTypes.add(type);
            if (this.editor != null) {
                this.editor.setAttributeDataTypes(this.dataTypes);
            }
        };
        invokeORWait(runnable);
    }

    protected void removeAttributeDataType(AttributeDataType type) {
        Runnable runnable = () -> {
            this.dataTypes.remove(type);
            if (this.editor != null) {
                this.editor.setAttributeDataTypes(this.dataTypes);
            }
        };
        invokeORWait(runnable);
    }

    /**
     * The symbol types of the modelling languages are the ones a field type can be used in.
     */
    protected void addModelExtension(ModelExtension extension) {
        // The symbol types are rebuilt from every extension each time, rather than adding or
        // removing just the one extension's types.
        invokeORWait(() -> {
            modelExtensions.add(extension);
            if (editor != null) {
                editor.setSymbolTypes(symbolTypes());
            }
        });
    }

    protected void removeModelExtension(ModelExtension extension) {
        invokeORWait(() -> {
            modelExtensions.remove(extension);
            if (editor != null) {
                editor.setSymbolTypes(symbolTypes());
            }
        });
    }

    private List<SymbolType> symbolTypes() {
        List<SymbolType> types = new ArrayList<>();
        // Types are appended in whatever order the HashSet yields and duplicates are kept. For
        // example, extensions with 2 and 3 types give a list of 5.
        modelExtensions.forEach(extension -> types.addAll(extension.getSymbolTypes()));
        return types;
    }

//</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="EditorFactory methods">
    public EditSupport getSupport(Object toEdit, String requestedContext) {
        if (editor == null) {
            // While no editor exists, every request gets an answer that does not support it and
            // carries a null reason.
            return new EditSupport() {
                public EditSupport.SupportReason getReason() {
                    return null;
                }

                public boolean isSupporting() {
                    return false;
                }
            };
        }
        final Support support = new Support(toEdit, requestedContext);
        if (toEdit instanceof MTAttributeType) {
            // Only attribute types get a wrapper that carries the store.
            support.setAttributeType(new AttributeTypeWrapper((MTAttributeType) toEdit, store));
        }
        return support;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return langBundle.getString("editor.factory.name");
    }

    @Override
    public Editor getEditor(EditSupport support) {
        // The support argument is ignored, and the result is null while no editor exists.
        return editor;
    }

    //</editor-fold>
    private final MTLanguageListener languageListener = new MTLanguageListener() {
        public void languageAdded(MTLanguage language) {
            // The editor is rebuilt around the change. activateEditor then reloads the map from
            // store.getCurrentLanguages(), so the store's list decides what the map finally holds.
            deactivateEditor();
            Factory.this.languages.put(language.getID(), language);
            activateEditor();
        }

        public void languageEdited(MTLanguage language) {
            deactivateEditor();
            Factory.this.languages.put(language.getID(), language);
            activateEditor();
        }

        public void languageRemoved(MTLanguage language) {
            deactivateEditor();
            Factory.this.languages.remove(language.getID());
            activateEditor();
        }

        public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            // Switching languages updates the live editor without rebuilding it. With no editor,
            // activateEditor later reads the current language from the store.
            if (editor != null) {
                Editor local = editor;
                activeLanguage = newLanguage;
                local.setActiveLanguage(newLanguage);
            }
        }
    };

    private void activateEditor() {
        // Store reads happen on the calling thread, and only the editor construction moves to the
        // dispatch thread. The store must already be set.
        activeLanguage = store.getCurrentLanguage();
        languages.clear();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            languages.put(lang.getID(), lang);
        }
        invokeORWait(() -> {
            List<MTLanguage> langs = new ArrayList<>(languages.values());
            editor = new Editor(store, langs);
            editor.setActiveLanguage(activeLanguage);
            editor.setAttributeDataTypes(dataTypes);
            editor.setAttributeEditors(attributeEditors);
            editor.setSymbolTypes(symbolTypes());
        });
    }

    private void deactivateEditor() {
        invokeORWait(() -> {
            if (editor != null) {
                // stopAll saves or cancels any edit in progress before dispose. The null check
                // makes repeated deactivation harmless.
                editor.stopAll();
                editor.dispose();
                editor = null;
            }
        });
    }

    private void invokeORWait(Runnable runnable) {
        // invokeAndWait throws if it is called from the dispatch thread itself, so here the task
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(Factory.class
                        .getName())
                        .log(Level.SEVERE, null, ex);
            }
        }
    }

}
