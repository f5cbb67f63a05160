/*
 * Container handler for the document's root element that also returns the preference object built
 * by the parse.
 */
package se.pelrabex.config.xml;

import se.pelrabex.config.Setting;

public abstract class RootHandler<T> extends ContainerContentHandler {
    public RootHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        super(stackHelper, setting);
    }
    
    public abstract T getPreference();
}
