/*
 * A Swing panel that lets the user decide where one language found in an import file should go:
 * skip it, create it as a new repository language, or merge it into an existing repository
 * language. The constructor fills a combo box with those choices and preselects one. Each new
 * selection is passed on to registered ChangeListeners as a ChangeEvent. Callers then read the
 * decision through isIncluded, isNewLanguage and getMappedLanguage.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.UUID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ImportLanguagePanel extends JPanel {

	private final Context ctx;
	
	private final MTImporter importer;
	
	/**
	 * The language as described by the import file; it supplies the label, the matching rules and
	 * the data copied into a newly created language.
	 */
	private final MTLanguage fileLanguage;
	
    public ImportLanguagePanel(Context ctx, MTImporter importer, MTLanguage fileLanguage, boolean allowIgnore) {
		this.ctx = ctx;
		this.importer = importer;
		this.fileLanguage = fileLanguage;
		initComponents();
		this.lblImportTo.setText(Babel.getInstance().getString("ImportLanguagePanel.importTo"));
		this.fileLanguageLabel.setText(fileLanguage.getTitle());
		this.fileLanguageLabel.setIcon(new HiDpiIcon(fileLanguage.getLocale().getIconURL()));
		// The combo model mixes ImportType markers and MTLanguage objects, so the readers below
		// compare by identity or cast after ruling out the markers.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		Object selected = null;
		if (allowIgnore) {
			model.addElement(ImportType.DO_NOT_IMPORT);
			selected = ImportType.DO_NOT_IMPORT;
		}
		// The "new language" choice is offered only to an admin or a user holding the checked
		// privileges, and only when no current repository language has the file language's UUID.
		MTUser user = importer.getStore().getCurrentUser();
		if (user.isAdmin() || user.hasPrivileges(
				MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT, 
				MTUserHeader.RepositoryPrivilege.THROW_OUT)) {
			if (importer.getStore().getCurrentLanguages().stream()
				.noneMatch(l -> l.getUUID().equals(fileLanguage.getUUID()))) {
				model.addElement(ImportType.AS_NEW_LANGUAGE);
				selected = ImportType.AS_NEW_LANGUAGE;
			}
		}
        // Preselection runs in order: DO_NOT_IMPORT, then AS_NEW_LANGUAGE, then any repository
        // language that couldBeSame accepts, and the last match wins. With no marker added and
        // languages [A, B] where neither matches, the null check picks A. If both match, B is
        // picked.
        for (MTLanguage repLang : importer.getStore().getCurrentLanguages()) {
        	model.addElement(repLang);
        	if (couldBeSame(repLang) || selected == null) {
        		selected = repLang;
        	}
        }
        this.repLangCombo.setModel(model);
        this.repLangCombo.setRenderer(new LanguageRenderer());
        if (selected != null) {
        	this.repLangCombo.setSelectedItem(selected);
        }
        // Only SELECTED events are forwarded, so one combo change gives one ChangeEvent and not a
        // second one for the deselected item.
        this.repLangCombo.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					fireChange();
				}
			}
		});
    }

    public void addChangeListener(ChangeListener cl) {
        // listenerList is the EventListenerList inherited from JComponent, so no separate listener
        // storage is needed.
        listenerList.add(ChangeListener.class, cl);
    }
    
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }
    
    /**
     * Identity comparison works because enum constants are singletons. Any repository language, or
     * the new-language marker, counts as included.
     */
    public boolean isIncluded() {
    	return this.repLangCombo.getSelectedItem() != ImportType.DO_NOT_IMPORT;
    }
    
    public boolean isNewLanguage() {
    	return this.repLangCombo.getSelectedItem() == ImportType.AS_NEW_LANGUAGE;
    }
    
    public MTLanguage getFileLanguage() {
    	return this.fileLanguage;
    }
    
    /**
     * Returns null when the language is skipped. For the new-language choice, each call asks the
     * repository for a fresh language object and copies title, locale and UUID into it, so
     * repeated calls give distinct objects. UUID.fromString throws IllegalArgumentException if the
     * file language's UUID string is not in UUID form.
     */
    public MTLanguage getMappedLanguage() {
    	if (isIncluded()) {
    		if (isNewLanguage()) {
				MTLanguage newLang = importer.getStore().getCurrentRepository().createLanguage();
				newLang.setTitle(this.fileLanguage.getTitle());
				newLang.setLocale(this.fileLanguage.getLocale());
				newLang.setUUID(UUID.fromString(this.fileLanguage.getUUID()));
    			return newLang;
    		}
    		return (MTLanguage)this.repLangCombo.getSelectedItem();
    	}
    	return null;
    }
    
    private enum ImportType {
    	DO_NOT_IMPORT,
    	AS_NEW_LANGUAGE
    }
    
    /**
     * A repository language is treated as a likely match when the titles are equal ignoring case,
     * when the locales are equal, or when the titles form one of the listed Swedish/English name
     * pairs in either order.
     */
    private boolean couldBeSame(MTLanguage repLang) {
    	String name1 = this.fileLanguage.getTitle();
    	String name2 = repLang.getTitle();
    	if (name1.equalsIgnoreCase(name2)) {
    		return true;
    	}
    	if (this.fileLanguage.getLocale().equals(repLang.getLocale())) {
    		return true;
    	}
    	if (name1.equalsIgnoreCase(name2)) {
    		return true;
    	}
    	if (name1.equals("Swedish") && name2.equals("Svenska")) {
    		return true;
    	}
    	if (name1.equals("Svenska") && name2.equals("Swedish")) {
    		return true;
    	}
    	if (name1.equals("English") && name2.equals("Engelska")) {
    		return true;
    	}
    	if (name1.equals("Engelska") && name2.equals("English")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Uses the renderer from the context's widget factory for the look, then replaces text and
     * icon according to the item's kind. It is an inner class because it reads the outer ctx.
     */
    private class LanguageRenderer implements ListCellRenderer {

    	private ListCellRenderer delegate;
    	
    	public LanguageRenderer() {
    		this.delegate = ctx.getWidgetFactory().createListRendererWidget();
    	}
    	
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The cast requires the factory renderer to return a JLabel; any other component type
			// causes a ClassCastException.
			JLabel lbl = (JLabel)delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof MTLanguage) {
				lbl.setText(((MTLanguage)value).getTitle());
				lbl.setIcon(new HiDpiIcon(((MTLanguage)value).getLocale().getIconURL()));
			}
			else if (value == ImportType.AS_NEW_LANGUAGE) {
				lbl.setText(Babel.getInstance().getString("ImportLanguagePanel.newLanguage"));
				lbl.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/plus.png")));
			}
			else if (value == ImportType.DO_NOT_IMPORT) {
				lbl.setText(Babel.getInstance().getString("ImportLanguagePanel.doNotImport"));
				lbl.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/sign_forbidden.png")));
			}			
			return lbl;
		}
    }
	
    /**
     * Listeners are called synchronously on the calling thread, which is the Swing event thread
     * when the call comes from the combo listener.
     */
    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : this.listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }
    
    /**
     * The placeholder model set here is replaced in the constructor once initComponents returns.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        fileLanguageLabel = new JLabel();
        lblImportTo = new JLabel();
        repLangCombo = new JComboBox<>();

        fileLanguageLabel.setText("-");

        lblImportTo.setText("Import this language to:");

        repLangCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(fileLanguageLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(lblImportTo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(repLangCombo, 0, 239, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fileLanguageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(repLangCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblImportTo))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel fileLanguageLabel;
    private JLabel lblImportTo;
    private JComboBox repLangCombo;
    // End of variables declaration//GEN-END:variables
}
