/*
 * Wizard step that maps each language in the archive to a repository language or to a new one,
 * using one ImportLanguagePanel per archive language. Panels report changes to stateChanged, which
 * recomputes validity and fires a change so Next is enabled only for a valid mapping. doNext
 * stores the mapping in the importer and moves to a LayerMappingView. When archive and repository
 * each have exactly one language and they match by UUID or ISO code, the view is skipped and
 * createMappings pairs them directly.
 */
package se.pelrabex.mt.imp.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * View for defining language mappings between the CMT archive and
 * the selected repository.
 * 
 */
public class LanguageMappingView extends UIAbstractWizardView implements ChangeListener {
	/**
	 * Computed once in the constructor and never updated, so skipping depends only on the archive
	 * and store at creation time.
	 */
	private boolean skip;
	private boolean validMapping;
	
	private Context ctx;
	private MTImporter importer;
	private List<ImportLanguagePanel> panels = new ArrayList<>();
	private JPanel mappingPanel = new JPanel();

	public LanguageMappingView(UIWizardView previous, Context ctx, MTImporter importer) {
		super(previous);
		this.ctx = ctx;
		this.importer = importer;
		initComponents();
		spMappings.getVerticalScrollBar().setUnitIncrement(20);
		spMappings.setBorder(null);
		initMappings();
		// Must follow initMappings, because the validity check reads the panels it creates.
		skip = isSkip();
		validMapping = isValidMapping();
	}
	
	@Override
	public boolean canDoNext() {
		return validMapping;
	}

	@Override
	public boolean skipView() {
		return skip;
	}

	@Override
	public String getHeading() {
		return Babel.getInstance().getString("LanguageMappingView.title");
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("LanguageMappingView.description");
	}

	@Override
	public UIWizardView doNext() {
		importer.setLanguageMapping(createMappings());
		return new LayerMappingView(this, ctx, importer);
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		validMapping = isValidMapping();
		fireChange();
	}

	private void initMappings() {
		mappingPanel.setLayout(new VerticalLayout());
		spMappings.setViewportView(mappingPanel);
		
		Collection<MTLanguage> fileLangs = importer.getArchive().getImportLanguages();
		for (MTLanguage lang : fileLangs) {
			// The last argument is true only for several archive languages when not one-to-one: 2
			// archive and 1 repository language gives true, 1 and 1 gives false.
			ImportLanguagePanel p = new ImportLanguagePanel(ctx, importer, lang, !isOneToOne() && fileLangs.size() > 1);
			p.addChangeListener(this);
			panels.add(p);
			mappingPanel.add(p);
		}
		mappingPanel.revalidate();
	}
	
	private boolean isValidMapping() {
		if (!hasMappings()) {
			return false;
		}
		if (!isUniqueMapping()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Fails when two included panels map to the same existing repository language, e.g. two
	 * archive languages both mapped to one repository language; panels creating a new language are
	 * not checked.
	 */
	private boolean isUniqueMapping() {
		Set<MTLanguage> used = new HashSet<>();
		for (ImportLanguagePanel p : panels) {
			if (p.isIncluded() && !p.isNewLanguage()) {
				if (used.contains(p.getMappedLanguage())) {
					return false;
				}
				used.add(p.getMappedLanguage());
			}
		}
		return true;
	}
	
	/**
	 * At least one archive language must be included for the mapping to be valid.
	 */
	private boolean hasMappings() {
		for (ImportLanguagePanel p : panels) {
			if (p.isIncluded()) {
				return true;
			}
		}
		return false;
	}
	
	private Map<String, MTLanguage> createMappings() {
		Map<String, MTLanguage> map = new HashMap<>();
		// A skipped view shows no choices, so the single archive language is mapped straight to
		// the single repository language.
		if (skip) {
			Collection<MTLanguage> importLanguages = importer.getArchive().getImportLanguages();
			List<MTLanguage> repositoryLanguages = importer.getStore().getCurrentLanguages();
			map.put(importLanguages.iterator().next().getUUID(), repositoryLanguages.get(0));
		} else {
			// Keys are archive language UUIDs; excluded languages get no entry.
			for (ImportLanguagePanel p : panels) {
				if (p.isIncluded()) {
					map.put(p.getFileLanguage().getUUID(), p.getMappedLanguage());	
				}
			}
		}
		return map;
	}
	
	private boolean isSkip() {
		if (isOneToOne()) {
			MTLanguage lang1 = importer.getArchive().getImportLanguages().iterator().next();
			MTLanguage lang2 = importer.getStore().getCurrentLanguages().get(0);
			if (lang1.getUUID().equals(lang2.getUUID())) {
				return true;
			}
			// The null check guards the equals call; e.g. archive and repository languages with
			// different UUIDs but the same ISO code still skip the view.
			if (lang1.getLocale().getLanguageISOCode() != null && 
				lang1.getLocale().getLanguageISOCode().equals(lang2.getLocale().getLanguageISOCode())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when archive and repository each hold exactly one language.
	 */
	private boolean isOneToOne() {
		Collection<MTLanguage> importLanguages = importer.getArchive().getImportLanguages();
		List<MTLanguage> repositoryLanguages = importer.getStore().getCurrentLanguages();
		return importLanguages.size() == 1 && repositoryLanguages.size() == 1;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		spMappings = new JScrollPane();

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(spMappings, GroupLayout.DEFAULT_SIZE,
								353, Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(spMappings, GroupLayout.DEFAULT_SIZE,
								220, Short.MAX_VALUE).addContainerGap()));
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration//GEN-BEGIN:variables
	private JScrollPane spMappings;
	// End of variables declaration//GEN-END:variables

}
