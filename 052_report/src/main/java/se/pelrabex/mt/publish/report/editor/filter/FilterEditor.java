/*
 * Groups four filter panels as tabs of one editor page: models, model order, layers and language.
 * Each panel gets the FilterPart, or its content selector for the models tab, along with the
 * profile editor's panel edit listener. An edit in any tab therefore reaches the profile editor
 * through that single listener. The page counts as changed when any of the four panels reports a
 * change.
 */
package se.pelrabex.mt.publish.report.editor.filter;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.editor.EditorPanel;
import se.pelrabex.mt.publish.report.editor.ReportProfileEditor;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;

public class FilterEditor extends EditorPanel {

	private final LayersPanel layersPanel;
	private final ModelsPanel modelsPanel;
	private final ModelOrderPanel modelOrderPanel;
	private final LanguagePanel languagesPanel;
	private final ChangeListener editChangeListener;

	public FilterEditor(ReportProfileEditor profileEditor, FilterPart filter, SettingsInfoPart infoPart,
			IconHelper iconHelper, ContentSelectorFactory csf, StoreHelper storeHelper,
			ModelOrderGenerator modelOrderGenerator) {
		super(profileEditor);
		// Creates the tabbed pane, which the tabs added below need.
		initComponents();

		// One listener is taken from the profile editor and handed to every panel.
		this.editChangeListener = profileEditor.getPanelEditListener();

		this.modelsPanel = new ModelsPanel(filter.getContentSelector(), infoPart, editChangeListener);
		this.modelOrderPanel = new ModelOrderPanel(filter, infoPart, csf, storeHelper, iconHelper, modelOrderGenerator,
				editChangeListener);
		this.layersPanel = new LayersPanel(filter, iconHelper, editChangeListener);
		this.languagesPanel = new LanguagePanel(filter, storeHelper.getLanguages(), iconHelper, editChangeListener);
		tp.addTab(Babel.getInstance().getString("FilterEditor.models"), modelsPanel);
		tp.addTab(Babel.getInstance().getString("FilterEditor.order"), modelOrderPanel);
		tp.addTab(Babel.getInstance().getString("FilterEditor.layers"), layersPanel);
		tp.addTab(Babel.getInstance().getString("FilterEditor.language"), languagesPanel);

		// clear border for all tabs
		for (int i = 0; i < tp.getTabCount(); i++) {
			// getTabComponentAt returns null unless a custom tab header component was set, and the
			// instanceof check skips null.
			Component c = tp.getTabComponentAt(i);
			if (c instanceof JComponent) {
				((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
			}
		}
	}

	@Override
	public String getIconName() {
		return "funnel.png";
	}

	@Override
	public boolean isChanged() {
		// Evaluation stops at the first panel that reports a change; the result is the same either
		// way.
		return modelsPanel.isChanged() || layersPanel.isChanged() || modelOrderPanel.isChanged()
				|| languagesPanel.isChanged();
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("FilterEditor.title");
	}

	private void initComponents() {
		tp = new javax.swing.JTabbedPane();

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(tp,
				javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 377, Short.MAX_VALUE));
	}

	private javax.swing.JTabbedPane tp;
}
