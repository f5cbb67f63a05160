/*
 * Offers the store's current languages as a checkbox list for a content selector. All languages
 * start checked, and if the flag given at construction asks for it, the list can never be fully
 * unchecked. The constructor builds the panel, wraps an EntitySelector in its scroll pane and
 * starts loading at once; the load callback opens a one-shot latch. load(List) waits on that latch
 * in a separate thread and then applies the given selection on the Swing thread, so it can be
 * called before loading finishes. Change events from the inner table are re-fired with this panel
 * as their source.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LanguageSelector extends JPanel implements ContentSelector<List<MTLanguage>> {

    private final boolean selectionMandatory;

    /**
     * Counted down once, from the load callback on the Swing thread, after the entity model is
     * installed.
     */
    private final CountDownLatch loadLatch;

    /**
     * Taken from the context once at construction; later changes to the context's store are not
     * seen here.
     */
    private MTStore store;
    
    private final EntitySelector<MTLanguage> selector;

    public LanguageSelector(Context ctx, boolean selectionMandatory) {
        this.selectionMandatory = selectionMandatory;
        store = ctx.getStore();
        loadLatch = new CountDownLatch(1);

        // Must run before the selector is placed, since it creates spSelector.
        initComponents();
        // The assignment sits inside the call, so the final selector field is set in the same step
        // that attaches it as the view.
        spSelector.setViewportView(this.selector = new EntitySelector<MTLanguage>() {
            @Override
            public String getTitle(MTLanguage entity) {
                return entity.getTitle();
            }

            @Override
            public Long getID(MTLanguage entity) {
                return entity.getID();
            }

            @Override
            public Icon getIcon(MTLanguage entity, boolean inverted) {
                return new HiDpiIcon(entity.getLocale().getIconURL());
            }

            @Override
            public List<MTLanguage> loadEntities() {
                return store.getCurrentLanguages();
            }

            @Override
            public boolean isSelectedByDefault() {
                return true;
            }

            @Override
            public boolean isSelectionRequired() {
                return selectionMandatory;
            }

        });
        selector.load(new Runnable() {
            @Override
            public void run() {
                loadLatch.countDown();
            }
        });
        this.selector.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public JPanel getSelectorUI() {
        return this;
    }

    public boolean isContentSelected() {
        return true;
    }

    public Icon getTinyIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t16/environment.png"));
    }

    public Icon getMediumIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t32/environment.png"));
    }

    public String getSelectedContentRepresentation() {
        return "";
    }

    public void setAllSelected() {
    }

    public void setNoneSelected() {
    }

    public String getTitle() {
        return Babel.getInstance().getString("LanguageSelector.title");
    }

    @Override
    public List<MTLanguage> getSelectedContent() {
        // Re-reads the store's current languages and keeps those whose ID is selected, so the
        // result follows the store's order and leaves out selected IDs the store no longer
        // returns.
        List<MTLanguage> languages = new ArrayList<>();
        List<Long> idList = selector.getSelectedEntities();
        for (MTLanguage language : store.getCurrentLanguages()) {
            if (idList.contains(language.getID())) {
                languages.add(language);
            }
        }
        return languages;
    }

    public void load(final List<MTLanguage> selectedLanguages) {
        // A new single-thread executor per call keeps the latch wait off the caller's thread. The
        // shutdown below still lets the queued task run, and then the thread ends.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Long> selectedEntities = new ArrayList<>();
                    for (MTLanguage language : selectedLanguages) {
                        selectedEntities.add(language.getID());
                    }
                    // Wait for the selector to finish loading its entities
                    loadLatch.await();
                    // setSelectedEntities changes the table model, so it is moved onto the Swing
                    // thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            selector.setSelectedEntities(selectedEntities);
                        }
                    });
                } catch (InterruptedException ex) {
                    // If the thread is interrupted while waiting, the interruption is only logged
                    // and the selection is never applied.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        exec.shutdown();
    }

    /**
     * Notifies listeners added through this panel's addChangeListener, not those on the inner
     * table.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    /**
     * The scroll pane fills the panel and can grow without limit in both directions; 331 by 226
     * are its preferred width and height.
     */
    private void initComponents() {

        spSelector = new javax.swing.JScrollPane();

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(spSelector, javax.swing.GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(spSelector, javax.swing.GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
        );
    }


    private javax.swing.JScrollPane spSelector;
}
