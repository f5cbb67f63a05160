/*
 * Builds QuickdrawSettings from the DOM element passed to done() and installs them on a
 * RepositoryConfigurationImpl when createImpl runs.
 */
package se.pelrabex.config.repository.xml;

import org.w3c.dom.Element;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.QuickdrawSettings;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class QuickdrawHandler extends DOMStackContentHandler {

    /**
     * This is null until done() runs; createImpl passes on whatever it holds at that moment.
     */
    private QuickdrawSettings settings;

    QuickdrawHandler(StackContentHandlerHelper helper) {
        super(helper, RepositorySetting.QUICKDRAW);
    }

    @Override
    public void createImpl(Preference parent) {
        // The parent must be a RepositoryConfigurationImpl, or the cast throws ClassCastException.
        RepositoryConfigurationImpl config =
                (RepositoryConfigurationImpl) parent;
        config.setQuickdrawSettings(settings);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new QuickdrawHandler(stackHelper);
    }
    
    @Override
    void done(Element element) {
        settings = new QuickdrawSettings(element);
    }
}
