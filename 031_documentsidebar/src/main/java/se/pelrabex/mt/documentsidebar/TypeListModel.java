/*
 * Builds the lists a user can filter documents by: one generated list per document type of the
 * current repository, followed by the stored static lists that return documents. Loading runs in a
 * SwingWorker, and each finished load replaces the list and notifies ChangeListeners. Repository
 * and language listeners are registered for the model's whole life, while document type and list
 * listeners are added when a workspace opens and removed when the repository closes. Any of these
 * events triggers a fresh load.
 */
package se.pelrabex.mt.documentsidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public class TypeListModel {

    /**
     * Replaced by each finished load and cleared in place on repository close; read and written on
     * the event thread.
     */
    private List<MTList> lists;
    private MTStore store;
    private EventListenerList listenerList = new EventListenerList();

    public TypeListModel(MTStore store) {
        this.store = store;
        this.lists = new ArrayList<MTList>();
        store.addRepositoryStateListener(repositoryStateListener);
        store.addLanguageListener(languageListener);
        load();
    }

    public List<MTList> getLists() {
        // The view wraps the list object held now, so it sees the in-place clear on repository
        // close but not a list swapped in by a later load; callers should call again after each
        // change event.
        return Collections.unmodifiableList(lists);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Does nothing without a store or an open repository. Each call starts its own worker, and
     * overlapping loads each set lists when they finish, so the last to finish wins.
     */
    final public void load() {
        if (store == null) {
            return;
        }
        if (store.getCurrentRepository() == null) {
            return;
        }
        RetrieveWorker loader = new RetrieveWorker();
        loader.execute();
    }

    /**
     * Detaches all four listeners from the old store but attaches only the repository and language
     * ones, since the others follow workspace open and close. With null, the old listeners are
     * detached but the field keeps the old store.
     */
    public void setStore(MTStore store) {
        if (this.store != null) {
            this.store.removeRepositoryStateListener(repositoryStateListener);
            this.store.removeLanguageListener(languageListener);
            this.store.removeMTDocumentTypeListener(documentTypeListener);
            this.store.removeListListener(listListener);
        }
        if (store != null) {
            this.store = store;
            this.store.addRepositoryStateListener(repositoryStateListener);
            this.store.addLanguageListener(languageListener);
            load();
        }
    }

    /**
     * Queries the store off the event thread; done then assigns the result on the event thread.
     */
    private class RetrieveWorker extends SwingWorker<List<MTList>, Void> {

        @Override
        protected List<MTList> doInBackground() throws Exception {
            List<MTList> result = new ArrayList<MTList>();
            MTIterator<MTDocumentType> types =
                    TypeListModel.this.store.getCurrentRepository().
                    findDocumentTypes();
            while (types.hasNext()) {
                MTDocumentType type = types.next();
                // Each type gets a new list with a random UUID string as its name, built every
                // load rather than read back from the store.
                MTList temporary = store.getCurrentRepository().createList(
                        true, UUID.randomUUID().toString());
                temporary.setScript(new StringBuilder().append("list {\n"). // FIXME move this out from here??
                        append("actionobject is static;\n"). // FIXME doesn't fit well
                        append("show all matching transientList;\n"). // FIXME magic string
                        append("filter transientList {\n"). // FIXME magic string
                        append("sequence selecting document with documenttype:"). // FIXME magic string
                        append(type.getUUID()).append("}\n").
                        append("}").toString());

                // Marked as not UI generated, and with "transientList" in its script, FilterModel
                // groups it with the type lists and intersects it with user lists.
                temporary.setUIGenerated(false);
                temporary.setTitle(type.getTitle());
                result.add(temporary);
            }
            List<MTList> lists =
                    TypeListModel.this.store.getCurrentRepository().findLists();
            // Only lists whose action object is the "STATIC" string and whose results are
            // documents are offered, after all generated type lists.
            for (MTList list : lists) {
                // FIXME add dissociation constants
                if (list.getActionObject().equals("STATIC")
                        && list.getResultType() ==
                        MTListHeader.ResultType.DOCUMENT) {
                    result.add(list);
                }
            }
            return result;
        }

        @Override
        protected void done() {
            // Listeners hear only of a successful load; on failure the list is emptied and the
            // error logged, but no change event is fired.
            try {
                lists = get();
                fireChange();
            } catch (InterruptedException ex) {
                lists = new ArrayList<MTList>();
                Logger.getLogger(TypeListModel.class.getName()).
                        log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                lists = new ArrayList<MTList>();
                Logger.getLogger(TypeListModel.class.getName()).
                        log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Adding or removing a list reloads everything; invokeLater moves the load onto the event
     * thread.
     */
    private final MTListListener listListener = new MTListListener() {
        
        public void listChanged(MTList list, ListChangeEvent evt) {
            // not needed
        }

        public void listAdded(MTList list, MTRepository repository) {
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    load();
                }
            });
        }

        public void listRemoved(MTList list, MTRepository repository) {
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    load();
                }
            });
        }
    };
    private final MTDocumentTypeListener documentTypeListener =
            new MTDocumentTypeListener() {

                public void documentTypeAdded(MTDocumentType added,
                        MTRepository repository) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            load();
                        }
                    });

                }

                public void documentTypeRemoved(MTDocumentType removed,
                        MTRepository repository) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            load();
                        }
                    });

                }
            };

    /**
     * Removes all four listeners, including those that may not be registered; store must be
     * non-null here.
     */
    public void dispose() {
        store.removeLanguageListener(languageListener);
        store.removeRepositoryStateListener(repositoryStateListener);
        store.removeMTDocumentTypeListener(documentTypeListener);
        store.removeListListener(listListener);
    }

    private void fireChange() {
        // A fresh ChangeEvent is created for each listener, with this model as its source.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }
    /**
     * Language changes reload directly on the calling thread; execute starts the worker from there
     * and done still runs on the event thread.
     */
    private MTLanguageListener languageListener =
        new MTLanguageListener() {

            public void languageAdded(MTLanguage language) {
                load();
            }

            public void languageEdited(MTLanguage language) {
            }

            public void languageRemoved(MTLanguage language) {
                load();
            }

            public void languageChanged(MTLanguage oldLanguage,
                    MTLanguage newLanguage) {
                load();
            }
        };
    private MTRepositoryStateListener repositoryStateListener =
        new MTRepositoryStateListener() {
            
            public void repositoryOpened(MTRepositoryHeader repository,
                    MTWorkspaceHeader workspace) {
            }

            // Type and list listeners are registered only while a workspace is open, so their
            // reloads always have a repository to query.
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                TypeListModel.this.store.addMTDocumentTypeListener(
                        documentTypeListener);
                TypeListModel.this.store.addListListener(listListener);
                Runnable swingRunner = new Runnable() {

                    @Override
                    public void run() {
                        load();
                    }

                };
                if (SwingUtilities.isEventDispatchThread()) {
                    swingRunner.run();
                } else {
                    SwingUtilities.invokeLater(swingRunner);
                }
            }

            // Listeners come off first so no reload is queued for a closing repository, and the
            // list is then emptied on the event thread.
            public void repositoryClosing(MTRepositoryHeader repository,
                    MTWorkspaceHeader workspace) {
                TypeListModel.this.store.removeMTDocumentTypeListener(
                        documentTypeListener);
                TypeListModel.this.store.removeListListener(listListener);
                Runnable swingRunner = new Runnable() {

                    @Override
                    public void run() {
                        // empty list in case we keep the store and don't remove 
                        // the list otherwise
                        lists.clear();
                        fireChange();
                    }

                };

                if (SwingUtilities.isEventDispatchThread()) {
                    swingRunner.run();
                } else {
                    SwingUtilities.invokeLater(swingRunner);
                }             
            }
        };
}
