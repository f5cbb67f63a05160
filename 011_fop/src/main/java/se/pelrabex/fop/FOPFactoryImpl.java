/*
 * Hands out processors and settings objects; each createFOP call builds a fresh
 * FormattingObjectsProcessorImpl, so every processor gets its own FopFactory, optionally
 * configured from the given user configuration.
 */
package se.pelrabex.fop;

import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;

public class FOPFactoryImpl implements FOPFactory {

	@Override
	public FormattingObjectsProcessor createFOP() {
		return new FormattingObjectsProcessorImpl();
	}

	@Override
	public FormattingObjectsProcessor createFOP(InputSource fopUserConfig) {
		return new FormattingObjectsProcessorImpl(fopUserConfig);
	}

	@Override
	public FOPSettings createSettings() {
		return new FOPSettingsImpl();
	}

}
