/*
 * Reads the pattern gap from a DOM element's top, left, bottom and right attributes in done() and
 * installs a copy of it on a RepositoryConfigurationImpl in createImpl.
 */
package se.pelrabex.config.repository.xml;

import java.awt.Insets;

import org.w3c.dom.Element;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class PatternHandler extends DOMStackContentHandler {

    /**
     * Starts at zero on every side; done() overwrites all four sides.
     */
    private final Insets gap = new Insets(0, 0, 0, 0);

    PatternHandler(StackContentHandlerHelper helper) {
        super(helper, RepositorySetting.PATTERN);
    }

    @Override
    public void createImpl(Preference parent) {
        RepositoryConfigurationImpl config =
                (RepositoryConfigurationImpl) parent;
        // A clone is handed over, so later done() calls on this handler do not change the
        // installed Insets.
        config.setPatternGap((Insets) gap.clone());
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new PatternHandler(stackHelper);
    }
    
    @Override
    void done(Element element) {
        // Each attribute must hold an integer, so top="4" gives gap.top 4; an absent or
        // non-numeric value makes parseInt throw NumberFormatException.
        gap.top = Integer.parseInt(element.getAttribute("top"));
        gap.left = Integer.parseInt(element.getAttribute("left"));
        gap.bottom = Integer.parseInt(element.getAttribute("bottom"));
        gap.right = Integer.parseInt(element.getAttribute("right"));
    }
}
