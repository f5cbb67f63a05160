/*
 * Shows a check list of the repository's document types so the user can restrict a document search
 * to them. The types are loaded off the Swing thread by a SwingWorker. When it finishes, the
 * panel's content is rebuilt with a fresh check list, or with a message if there are no types.
 * getContext reads whatever is ticked in the current check list, and clearContext unticks it and
 * starts a new load.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.selectors.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICheckList;
import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;

public class DocumentSearchPanel extends SearchPanel<DocumentSearchContext>  {
    
    private UICheckList typeList;
    private final MTRepository repository;
    /**
     * Shows each type by its title; any other item falls back to toString, and null to an empty
     * string.
     */
    private final UICheckList.Formatter formatter;
    
    public DocumentSearchPanel(MTRepository repository) {
        this.formatter = (obj) -> {
            if (obj instanceof MTDocumentTypeHeader) {
                return ((MTDocumentTypeHeader) obj).getTitle();
            }
            return obj != null ? obj.toString() : "";
        };
        // Gives getContext and clearContext a list to use before the first load replaces it.
        this.typeList = new UICheckList("", new ImageIcon(URLS.createURL("icon:o16/bookmark.png")));
        this.repository = repository;
        reload();
    }
    
    @Override
    public void clearContext() {
        // Unticking first matters: reload only swaps in a new list after the worker finishes, so
        // until then getContext reads this cleared list.
        typeList.clear();
        reload();
    }
    
    @Override
    public DocumentSearchContext getContext() {
        return new DocumentSearchContext(
            getSelectedTypes()
        );
    }
    
    private List<MTDocumentTypeHeader> getSelectedTypes() {
        return typeList.getSelectedItems();
    }
    
    private void reload() {
        // With no repository nothing is loaded, and the initial untitled list stays in place.
        if (repository != null) {
            new DataLoader(repository).execute();
        }
    }

    /**
     * Runs on the event thread from DataLoader.done; it drops all current children, so any ticks
     * in the old list are lost.
     */
    private void dataLoaded(List<MTDocumentTypeHeader> types) {
        removeAll();
        if (types.isEmpty()) {
            add(new JLabel(Babel.getInstance().getString("no_document_types")));
        }
        else {
            setLayout(new UIBoundedFlowLayout(500));
            typeList = new UICheckList(
                Babel.getInstance().getString("document_type"),
                new ImageIcon(URLS.createURL("icon:o16/bookmark.png"))
            );
            if (!types.isEmpty()) {
                add(typeList);
                typeList.setFormatter(formatter);
                DefaultListModel typeModel = new DefaultListModel<>();
                types.stream().forEach((category) -> {
                    typeModel.addElement(category);
                });
                typeList.setModel(typeModel);
            }
        }
        revalidate();
    }
    
    private class DataLoader extends SwingWorker<List<MTDocumentTypeHeader>, Void> {
        
        private final MTRepository repository;
        
        public DataLoader(MTRepository repository) {
            this.repository = repository;
        }
        
        @Override
        protected List<MTDocumentTypeHeader> doInBackground() throws Exception {
                List<MTDocumentTypeHeader> result = new ArrayList<>();
                for (MTDocumentTypeHeader type : repository.findDocumentTypeHeaders()) {
                    result.add(type);
                }                
                return result;
        }
        
        @Override
        protected void done() {
            try {
                // get() does not block here because done runs after doInBackground has ended; a
                // failed load is rethrown unchecked on the event thread, while an interruption is
                // logged and shown as the no-types case.
                dataLoaded(get());
            }
            catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
            catch (InterruptedException ex) {
                Logger.getLogger(DataLoader.class.getName()).log(Level.SEVERE, null, ex);
                dataLoaded(new ArrayList<>());
            }
        }
        
    }

    
}
