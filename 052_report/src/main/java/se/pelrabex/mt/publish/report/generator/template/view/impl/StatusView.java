/*
 * Block view whose only content is the title of one status header in the given language.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStatusHeader;

public class StatusView extends BlockView {

	public StatusView(MTStatusHeader status, MTLanguage lang) {
		addContent(new TextView(status.getTitle(lang)));
	}
	
}
