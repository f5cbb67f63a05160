package se.pelrabex.extensions.fop;

import org.xml.sax.InputSource;

/**
 * Creates formatting objects processors.
 */
public interface FOPFactory {

    FormattingObjectsProcessor createFOP();

    /**
     * @param fopUserConfig the processor's configuration, such as its fonts
     */
    FormattingObjectsProcessor createFOP(InputSource fopUserConfig);

    FOPSettings createSettings();
}
